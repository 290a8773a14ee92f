/*
 * Holds one custom form as read from JSON and checks or lists its fields, whose definitions are
 * kept as a JSON string in data. Each of the three methods rewrites empty field_options arrays as
 * empty objects, parses data into CustomViewBuilder.Fields with Gson, then walks the fields by the
 * type that CustomViewBuilder.getTypeForData gives. validateData stops at the first required field
 * that is not filled. validateFormData collects all such fields. retrieveField returns a list in
 * which each field repeats a number of times set by its type.
 */
package com.cyrebex.custom;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CustomForm implements Cloneable, Serializable {
    /**
     * Gson fills these fields from the JSON keys named in each SerializedName, so renaming a Java
     * field does not change the key it reads.
     */
    @SerializedName("row_id")
    public String rowId;

    @SerializedName("code")
    public String code;

    @SerializedName("name")
    public String name;

    @SerializedName("data")
    public String data;

    @SerializedName("obj_code")
    public String obj_code;

    @SerializedName("object_required")
    public String objectRequired;

    /**
     * Object.clone gives a shallow copy; every field is a String, so the copy and the original
     * share the same String instances, which cannot be changed.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Returns false at the first required field that is not filled, and true otherwise, including
     * when data is null, parses to nothing or has no fields; types not named in the switch are
     * never checked.
     */
    public boolean validateData(){
        Gson gson = new Gson();
        Type myType = new TypeToken<CustomViewBuilder.Fields>() {}.getType();
        if (data != null) {
            // An empty field_options array becomes an empty object so Gson can map it onto the
            // options object instead of failing on an array; data keeps the rewritten text, and a
            // second call finds nothing left to replace.
            data = data.replace( "\"field_options\":[]" , "\"field_options\":{}" );
            CustomViewBuilder.Fields fields = gson.fromJson(data, myType);
            if (fields != null && fields.fields != null) {
                for (CustomViewBuilder.Field field: fields.fields) {
                    switch (CustomViewBuilder.getTypeForData(field.field_type)) {
                        case CustomViewBuilder.CHECKBOX:
                        {
                            // A required checkbox passes only if every option is checked; one
                            // unchecked option out of three fails the whole form.
                            if (field.required) {
                                for (CustomViewBuilder.Option option : field.field_options.options) {
                                    if (!option.checked)
                                        return false;
                                }
                            }
                            break;
                        }
                        case CustomViewBuilder.RADIOGROUP:
                        {
                            if (field.required) {
                                // allChecked turns true once any option is checked, so a required
                                // radio group passes with a single selection.
                                boolean allChecked = false;
                                for (CustomViewBuilder.Option option : field.field_options.options) {
                                    if (option.checked)
                                        allChecked = true;
                                }
                                if (!allChecked)
                                    return false;
                            }
                            break;
                        }
                        case CustomViewBuilder.DROPDOWN:
                        {
                            if (field.required) {
                                boolean allChecked = false;
                                for (CustomViewBuilder.Option option : field.field_options.options) {
                                    // A dropdown counts as filled only when a checked option has a
                                    // label that is not null, not empty and not "---", so choosing
                                    // the "---" entry leaves it unfilled.
                                    if (option.checked && option.label != null && !option.label.equals("") && !option.label.equals("---"))
                                        allChecked = true;
                                }
                                if (!allChecked)
                                    return false;
                            }
                            break;
                        }
                        case CustomViewBuilder.TEXT:
                        case CustomViewBuilder.PICTURE:
                        case CustomViewBuilder.NUMBER:
                        case CustomViewBuilder.DATE:
                        case CustomViewBuilder.DATETIME:
                        case CustomViewBuilder.TIME:
                            // These types keep their answer in field_options.value, which must be
                            // neither null nor empty when the field is required.
                            if (field.required && (field.field_options.value == null || field.field_options.value.equals(""))) {
                                return false;
                            }
                            break;
                    }
                }
            }
        }
        return true;
    }
    /**
     * Returns every required field that is not filled, in form order, or an empty list when data
     * is null or has no fields.
     */
    public ArrayList<CustomViewBuilder.Field> validateFormData(){
        Gson gson = new Gson();
        Type myType = new TypeToken<CustomViewBuilder.Fields>() {}.getType();
        ArrayList<CustomViewBuilder.Field> requiredList = new ArrayList<>();
        if (data != null) {
            data = data.replace( "\"field_options\":[]" , "\"field_options\":{}" );

            CustomViewBuilder.Fields fields = gson.fromJson(data, myType);
            if (fields != null && fields.fields != null) {
                for (CustomViewBuilder.Field field : fields.fields) {
                    switch (CustomViewBuilder.getTypeForData(field.field_type)) {
                        case CustomViewBuilder.CHECKBOX:
                        {
                            if (field.required) {
                                // A required checkbox is added once per unchecked option, so a
                                // field with two unchecked options appears twice in the list.
                                for (CustomViewBuilder.Option option : field.field_options.options) {
                                    if (!option.checked)
                                        requiredList.add(field);
                                }
                            }
                            break;
                        }
                        case CustomViewBuilder.RADIOGROUP:
                        {
                            if (field.required) {
                                boolean allChecked = false;
                                for (CustomViewBuilder.Option option : field.field_options.options) {
                                    if (option.checked)
                                        allChecked = true;
                                }
                                if (!allChecked)
                                    requiredList.add(field);
                            }
                            break;
                        }
                        case CustomViewBuilder.DROPDOWN:
                        {
                            if (field.required) {
                                boolean allChecked = false;
                                for (CustomViewBuilder.Option option : field.field_options.options) {
                                    // Here a checked option with a non-null label counts as filled
                                    // unless the label is "---"; an empty label still counts.
                                    if (option.checked && option.label != null && !option.label.equals("---"))
                                        allChecked = true;
                                }
                                if (!allChecked)
                                    requiredList.add(field);
                            }
                            break;
                        }
                        case CustomViewBuilder.TEXT:
                        // SIGNATURE is checked with the value-based types, so an empty signature
                        // value puts a required signature field in the list.
                        case CustomViewBuilder.SIGNATURE:
                        case CustomViewBuilder.PICTURE:
                        case CustomViewBuilder.NUMBER:
                        case CustomViewBuilder.DATE:
                        case CustomViewBuilder.DATETIME:
                        case CustomViewBuilder.TIME:
                            if (field.required && (field.field_options.value == null || (field.field_options.value != null && field.field_options.value.equals("")))) {
                                requiredList.add(field);
                            }
                            break;
                    }
                }
            }
        }
        return requiredList;
    }

    /**
     * Returns an empty list when data is null, parses to nothing or has no fields; otherwise each
     * field's copies sit together in form order.
     */
    public List<CustomViewBuilder.Field> retrieveField(){
        Gson gson = new Gson();
        Type myType = new TypeToken<CustomViewBuilder.Fields>() {}.getType();
        List<CustomViewBuilder.Field> fieldList = new ArrayList<>();
        if (data != null) {
            data = data.replace("\"field_options\":[]", "\"field_options\":{}");
            CustomViewBuilder.Fields fields = gson.fromJson(data, myType);
            if (fields != null && fields.fields != null) {
                for (CustomViewBuilder.Field field : fields.fields) {
                    // Each field is added a type-dependent number of times
                    switch (CustomViewBuilder.getTypeForData(field.field_type)) {
                        // The CHECKBOX, RADIOGROUP and DROPDOWN blocks have no break, so each one
                        // falls through to the cases below it until the break after SIGNATURE: a
                        // checkbox is added 1+1+4+2 = 8 times, a radio group 1+4+2 = 7 and a
                        // dropdown 4+2 = 6.
                        case CustomViewBuilder.CHECKBOX:
                        {
                            fieldList.add(field);
                        }
                        case CustomViewBuilder.RADIOGROUP:
                        {
                            fieldList.add(field);
                        }
                        case CustomViewBuilder.DROPDOWN:
                        {
                            fieldList.add(field);
                            fieldList.add(field);
                            fieldList.add(field);
                            fieldList.add(field);
                        }
                        // SIGNATURE adds 2 and ends the fall-through chain; without this break,
                        // every case above would also add the TEXT count.
                        case CustomViewBuilder.SIGNATURE:
                            fieldList.add(field);
                            fieldList.add(field);
                            break;
                        // TEXT adds 5, PICTURE 3, NUMBER 4 and TABLE 1; DATE, DATETIME, TIME and
                        // any type not listed add nothing.
                        case CustomViewBuilder.TEXT:
                            fieldList.add(field);
                            fieldList.add(field);
                            fieldList.add(field);
                            fieldList.add(field);
                            fieldList.add(field);
                            break;
                        case CustomViewBuilder.PICTURE:
                            fieldList.add(field);
                            fieldList.add(field);
                            fieldList.add(field);
                            break;
                        case CustomViewBuilder.NUMBER:
                            fieldList.add(field);
                            fieldList.add(field);
                            fieldList.add(field);
                            fieldList.add(field);
                            break;
                        case CustomViewBuilder.TABLE:
                            fieldList.add(field);
                            break;
                    }
                }
            }
        }
        return fieldList;
    }
}
