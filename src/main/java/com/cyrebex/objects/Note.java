package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

/** A note on a work order, client or object; entity/column/primary say which record it belongs to (nte_* keys of GET_NOTES / ADD_NOTE). */
public class Note {
    @SerializedName(value = "nte_id", alternate = {"id"})
    private String id;
    @SerializedName(value = "nte_entity", alternate = {"entity"})
    private String entity;
    @SerializedName(value = "nte_column", alternate = {"column"})
    private String column;
    @SerializedName(value = "nte_primary", alternate = {"primary"})
    private String primary;
    @SerializedName(value = "nte_content", alternate = {"content"})
    private String content;
    @SerializedName(value = "nte_created_by", alternate = {"createdBy"})
    private String createdBy;
    @SerializedName(value = "nte_timestamp_modified", alternate = {"timestampModified"})
    private String timestampModified;
    /** A new, unsaved note of a work order (keyed by its order number, the one field NotesFragment sets). */
    public Note(Worksheet worksheet) {
        this("worksheet", "OrderNr", worksheet.getOrderNr());
    }

    /** A new, unsaved note of a client (keyed by debtor number). */
    public Note(CustomerClient client) {
        this("client", "debtorno", client.getDebtorno());
    }

    /** A new, unsaved note of an object (keyed by object code). */
    public Note(WorkorderObject object) {
        this("object", "obj_code", object.getObjCode());
    }

    private Note(String entity, String column, String primary) {
        this.entity = entity;
        this.column = column;
        this.primary = primary;
        this.content = "";
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getEntity() { return entity; }
    public String getColumn() { return column; }
    public String getPrimary() { return primary; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getCreatedBy() { return createdBy; }
    public String getTimestampModified() { return timestampModified; }
}
