/*
 * Holds an uploaded picture's id and url.
 */
package com.zenvilin.proxima.entities;

public class UploadedPicture {

    private String picId = "" ;
    private String picUrl = "" ;

    public UploadedPicture(String idPic, String urlPic) {
        picId = idPic ;
        picUrl = urlPic ;
    }

    public String asPictureParam() {
        try {
            // Joins id and url with '#', e.g. "p1" and "/x.jpg" give "p1#/x.jpg".
            return  picId + "#" + picUrl ;
        } catch (Exception e) {
            return null ;
        }

    }

    public String getUrl() {
        return picUrl ;
    }

}
