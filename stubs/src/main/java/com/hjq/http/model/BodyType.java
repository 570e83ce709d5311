// Stands in for EasyHttp's BodyType (com.hjq.http.model).
package com.hjq.http.model;

public enum BodyType {
    FORM, JSON
}
