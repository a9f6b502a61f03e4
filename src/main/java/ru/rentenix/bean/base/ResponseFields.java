package ru.rentenix.bean.base;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The {"pk": ..., "fields": {...}} record the server wraps its objects in. Some answers name the
 * key "id" instead of "pk".
 */
public class ResponseFields<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName(value = "pk", alternate = {"id"})
    protected long pk;

    @SerializedName("fields")
    protected T fields;

    public T getFields() {
        return fields;
    }

}
