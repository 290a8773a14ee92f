package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/** A file attached to a work order (documents / WorkFiles): url is a web address or local path, uri a content uri, data the base64 file posted. */
public class Document implements Serializable {
    @SerializedName("name")
    private String name;
    @SerializedName("url")
    private String url;
    @SerializedName("uri")
    private String uri;
    @SerializedName("data")
    private String data;
    @SerializedName("visibility")
    private String visibility;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    /** Never null: callers turn it into text unchecked, and test for "" when a document has no content uri. */
    public android.net.Uri getUri() { return android.net.Uri.parse(uri == null ? "" : uri); }
    public void setUri(String uri) { this.uri = uri; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getVisibility() { return visibility; }
    public void setVisibility(String visibility) { this.visibility = visibility; }
}
