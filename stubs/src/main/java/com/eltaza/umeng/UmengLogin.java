// Stands in for the Umeng sign-in wrapper's UmengLogin (com.eltaza.umeng): the signed-in account and the listener.
package com.eltaza.umeng;

public final class UmengLogin {

    public static final class LoginData {
        private final String mName;
        private final String mAvatar;
        private final String mUnionId;

        public LoginData(String name, String avatar, String unionId) {
            mName = name;
            mAvatar = avatar;
            mUnionId = unionId;
        }

        public String getName() {
            return mName;
        }

        public String getAvatar() {
            return mAvatar;
        }

        public String getUnionId() {
            return mUnionId;
        }
    }

    public interface OnLoginListener {
        void onSucceed(Platform platform, LoginData data);

        default void onError(Platform platform, Throwable t) {
        }
    }
}
