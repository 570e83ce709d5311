// Stands in for EasyHttp's ResponseClass (com.hjq.http.model).
package com.hjq.http.model;

/** Subclassed anonymously so execute() can read T from the generic superclass. */
public abstract class ResponseClass<T> {
}
