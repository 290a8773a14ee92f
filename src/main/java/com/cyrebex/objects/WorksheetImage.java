package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/** A photo of a work order (WorkImages): image is base64 data or a local file path, url is set once it is on the server. */
public class WorksheetImage implements Serializable {
    @SerializedName("image")
    private String image;
    @SerializedName("thumb")
    private String thumb;
    @SerializedName("url")
    private String url;
    @SerializedName("title")
    private String title;
    @SerializedName("positie")
    private int positie;
    @SerializedName(value = "row_id", alternate = {"rowId"})
    private Integer rowId;
    public WorksheetImage() {
        url = "";
        title = "";
    }

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getThumb() { return thumb; }
    public void setThumb(String thumb) { this.thumb = thumb; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getPositie() { return positie; }
    public void setPositie(int positie) { this.positie = positie; }
    public Integer getRowId() { return rowId; }
    public void setRowId(Integer rowId) { this.rowId = rowId; }
}
