/*
 * Holds one seal image: a name, the image data and its thumbnail as strings, an id of -1 until
 * set, and empty strings as defaults.
 */
package com.alvemex.pageoffice.zoomsealent;

public class SealImage {
	private Integer id = -1;

	/**
	 * 图片名称
	 */
	private String imageName = "";
	
	/**
	 * 图片的真实数据
	 */
	private String imageData = "";

	/**
	 * 图片的缩略图数据
	 */
	private String thnImageData = "";

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		// Setters trim surrounding whitespace and keep null as null, so " seal " is stored as
		// "seal".
		this.imageName = imageName == null ? null : imageName.trim();
	}

	public String getImageData() {
		return imageData;
	}

	public void setImageData(String imageData) {
		this.imageData = imageData == null ? null : imageData.trim();
	}

	public String getThnImageData() {
		return thnImageData;
	}

	public void setThnImageData(String thnImageData) {
		this.thnImageData = thnImageData == null ? null : thnImageData.trim();
	}
}
