// Stands in for the Umeng sign-in wrapper's Platform (com.eltaza.umeng).
package com.eltaza.umeng;

public enum Platform {
    WECHAT
}
