// Stands in for EasyHttp's IRequestServer (com.hjq.http.config).
package com.hjq.http.config;

import com.hjq.http.model.BodyType;

/** Host, body type (a form unless overridden) and client together. */
public interface IRequestServer extends IRequestHost, IRequestClient, IRequestType {
    @Override
    default BodyType getType() {
        return BodyType.FORM;
    }
}
