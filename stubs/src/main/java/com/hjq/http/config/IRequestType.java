// Stands in for EasyHttp's IRequestType (com.hjq.http.config).
package com.hjq.http.config;

import com.hjq.http.model.BodyType;

/** How a POST sends the fields: a form or JSON. */
public interface IRequestType {
    BodyType getType();
}
