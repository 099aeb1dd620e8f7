/*
 * Checks and converts seal images held as Base64 strings. setOriginalImageDPI decodes the input,
 * requires the PNG signature in its leading bytes, requires a decodable image of at most 850 by
 * 600 pixels, passes the bytes with a DPI of 254 to PngDpiImages and returns the result as a PNG
 * data URI. getThumbnailImageBase64 shrinks an image to fit within 150 by 150 and returns it as a
 * PNG data URI. The two methods share no state, and both return the "data:image/png;base64,"
 * prefix, which their inputs must not carry.
 */
package com.alvemex.pageoffice.zoomsealent;

import org.apache.commons.codec.binary.Base64;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 图片工具类，提供图片对象的一些方法
 */
public class ImageUtil {

	/**
	 * Compared against the detected type inside setOriginalImageDPI.
	 */
	public static final String IMG_TYPE_PNG = "png";
	public static final String FILE_TYPE_UNKNOWN = "unknown";

	/**
	 * 在印章图片操作中需要调用此方法。 原始png文件设置dpi，并将字符串转为Base64
	 * 
	 * @param imgData
	 *            原始的png图片Base64字符串，不含头。
	 * @return 设置dpi后的png图片Base64字符串，含data:image/png;base64,头
	 */
	public static String setOriginalImageDPI(String imgData) {
		try {			
			byte[] base64Datas = Base64.decodeBase64(imgData);
			for (int idx = 0; idx < base64Datas.length; idx++) {
				if (base64Datas[idx] < 0) {
					base64Datas[idx] += 256;
				}
			}
			
			byte[] headerBytes = base64Datas;
			// Only the first 15 bytes are kept for type detection; arrays of 15 bytes or fewer are
			// used whole.
			if (headerBytes.length > 15) {
				byte[] fileHeader = new byte[15];
				System.arraycopy(headerBytes, 0, fileHeader, 0, 15);
				headerBytes = fileHeader;
			}			
			
			
			/**
			 * 检测文件类型
			 */
			String fileHeader = null;
			// When the decoded data is empty, fileHeader stays null, and the toUpperCase call
			// below throws a NullPointerException that reaches the caller.
			if (headerBytes != null && headerBytes.length > 0) {
				String values = "";
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < headerBytes.length; i++) {
					// Masking maps a signed byte to 0..255, so byte -119 becomes 0x89 and gives
					// "89" rather than a negative hex string.
					int v = headerBytes[i] & 0xFF;
					values = Integer.toHexString(v);
					// Pads single-digit values so each byte takes two characters, for example 0x0A
					// becomes "0a".
					if (values.length() < 2) {
						builder.append(0);
					}
					builder.append(values);
				}
				fileHeader = builder.toString();
			}
			String pngHeader = "89504E47";
			// Integer.toHexString gives lowercase digits, so the header is uppercased before it is
			// matched against the signature.
			String upperHeader = fileHeader.toUpperCase();
			if (upperHeader.startsWith(pngHeader)) {
				String typeTemp = "png";
				if (!IMG_TYPE_PNG.equalsIgnoreCase(typeTemp)) {
					throw new Exception(
							"上传文件类型不符，您可能手动修改过文件扩展名。请上传扩展名为png的有效图片。");
				}
			} else {
				throw new Exception(
						"上传文件类型不符，您可能手动修改过文件扩展名。请上传扩展名为png的有效图片。");
			}
			

			
			ByteArrayInputStream bais = new ByteArrayInputStream(base64Datas);
			BufferedImage img = ImageIO.read(bais);
			if (img == null) {
				throw new Exception("图片处理失败，未获取到图片信息。");
			}
			int width = img.getWidth();
			int height = img.getHeight();
			// 850x600 passes, while 851x10 or any zero dimension is rejected.
			if (width > 850 || height > 600 || (width == 0 || height == 0)) {
				throw new Exception(
						"上传图片尺寸不符，图片宽度请勿超过850像素，高度请勿超过600像素。");
			}

			int newDpi = 254;
			
			
			// The full decoded bytes go to PngDpiImages, not the 15-byte header, and the returned
			// bytes are what gets encoded.
			byte[] newData = PngDpiImages.toPngWithDpi(base64Datas, newDpi);

			return "data:image/png;base64,"
					+ Base64.encodeBase64String(newData);
		} catch (Throwable e) {
			// Catches every failure, including the messages built above, and rethrows it unchanged
			// without a checked-exception declaration.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * 获得指定图片base64Data的缩略图
	 * @param base64Data 图片的Base64字符串，不含头
	 * @return 返回原图缩小到某个大小的缩略图Base64字符串
	 */
	public static String getThumbnailImageBase64(String base64Data)
			throws java.io.IOException {
		byte[] bs = Base64.decodeBase64(base64Data);
		ByteArrayInputStream bais = new ByteArrayInputStream(bs);
		BufferedImage bis = ImageIO.read(bais);
		if (bis == null) {
			throw new java.io.IOException("无法读取图片数据。");
		}
		int w = bis.getWidth();
		int h = bis.getHeight();
		int wMax = 150;
		int hMax=150;
		
		// When both sides are under 150, the input is returned as is with the prefix added, and no
		// image is drawn.
		if (w < wMax && h<hMax){
			return "data:image/png;base64," + base64Data;
		}
		
		// The larger of the two ratios is used, so both sides fit: 300x150 gives ratios 2 and 1,
		// so scale 2 and a 150x75 thumbnail.
		double scale = (double) w / wMax;
		double scaleH = (double) h / hMax;
		if (scaleH>scale){
			scale=scaleH;
		}
		
		// The casts truncate, so 301 divided by 2.0066 gives 150 and never more.
		int width = (int) (w / scale);
		int height = (int) (h / scale);

		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics2d = image.createGraphics();

		GraphicsConfiguration gc = graphics2d.getDeviceConfiguration();
		// The first image only supplies a GraphicsConfiguration; it is replaced by a translucent
		// compatible image, so alpha survives the scaling.
		image = gc.createCompatibleImage(width, height, Transparency.TRANSLUCENT);

		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(0xFF0000));
		graphics.setStroke(new BasicStroke(1.0f));
		graphics.drawImage(bis.getScaledInstance(width, height,
				BufferedImage.SCALE_SMOOTH), 0, 0, null);
		graphics.dispose();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Output is always written as PNG, whatever format the input was.
		ImageIO.write(image, "png", baos);

		return "data:image/png;base64,"
				+ Base64.encodeBase64String(baos.toByteArray());
	}

	// 不声明受检异常地重新抛出原异常
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure removes the cast to T, so the original Throwable is thrown; the
		// RuntimeException return type only lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
