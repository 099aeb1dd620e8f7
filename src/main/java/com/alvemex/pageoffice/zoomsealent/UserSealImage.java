/*
 * Holds one seal image record: primary key, image name, image data, owning user ID and thumbnail
 * data. Numeric fields start at -1 and text fields at an empty string until set, and each string
 * setter trims its input before storing it.
 */
package com.alvemex.pageoffice.zoomsealent;

public class UserSealImage {

    /**
     * -1 marks a record not yet stored; UserSealImageManager.add returns the generated key rather
     * than writing it back here.
     */
    private Integer id = -1;
    /*
     * 印章图片名称
     */
    private String imageName = "";
    /*
     * 印章图片数据
     */
    private String imageData = "";
     /*
     * 印章图片所属用户ID
     */
    private Integer userId = -1;
    /*
     * 印章图片缩略图数据
     */
    private String thnImageData = "";

    /**
     * 获得主键。
     *
     * @return 主键。
     */
    public Integer getId() {
        return id;
    }

    /**
     * 设置主键。
     *
     * @param id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /*
     * 印章图片名称
     */
    public String getImageName() {
        return imageName;
    }

    /*
     * 印章图片名称
     */
    public void setImageName(String imageName) {
        // A null argument is stored as null, replacing the empty-string default, so getters can
        // return null after a setter call.
        this.imageName = imageName == null ? null : imageName.trim();
    }

    /*
     * 印章图片数据
     */
    public String getImageData() {
        return imageData;
    }

    /*
     * 印章图片数据
     */

    public void setImageData(String imageData) {
        this.imageData = imageData == null ? null : imageData.trim();
    }

    /*
     * 印章图片所属用户ID
     */
    public Integer getUserId() {
        return userId;
    }

    /*
     * 印章图片所属用户ID
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /*
     * 印章缩略图数据
     */
    public String getThnImageData() {
        return thnImageData;
    }

    /*
     * 印章缩略图数据
     */
    public void setThnImageData(String thnImageData) {
        this.thnImageData = thnImageData == null ? null : thnImageData.trim();
    }
}
