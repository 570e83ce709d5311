package com.eltaza.crowdsourcing.http.api

import com.eltaza.crowdsourcing.other.Constants
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestHost

/**
 * ClassName      :   UserInfoApi
 * Description    :   描 述：获取个人信息接口
 */
class UserInfoApi : IRequestApi, IRequestHost {
    /**
     * The class takes no request parameters, so only the path and host below form the request.
     * Every response field is non-null.
     */
    data class UserInfo(
        val age: Int,  //			年龄
        val avatar: String,  //	 图像
        val btId: String,  //		BT id
        val certificate: String,  //	证书
        val email: String,  //		电子邮件
        val gender: String,  //		性别
        val id: Int,  //			用户id
        val idCard: String,  //	身份证
        val idCardBackend: String,  //	身份证背面
        val idCardFrontend: String,  //	身份证正面
        val idCardInhand: String,  //		手持身份证
        val jobKind: String,  //		工作类别（描述：工作类别）
        val level: String,  //		等级
        val nativePlace: String,  //	籍贯
        val pcc: String,  //			工作岗位名称（描述：工作岗位名称）
        val pccCode: String, //			工作岗位编码（描述：工作岗位编码）
        val phone: String, //			手机号
        val qq: String, //		QQ号码
        val realName: String, //		真实姓名
        val registerTime: String, //注册时间
        val roleCode: String, //角色代码
        val roleTitle: String, //		用户角色标题（描述：用户角色标题）
        val userName: String, //			用户名
        val userType: String, //		用户类型
        val wxName: String, //		微信名称
    )

    /**
     * 指定接口请求地址
     */
    override fun getApi(): String {
        /**
         * A relative path, joined to the host that getHost returns.
         */
        return "bs-user/users/self"
    }

    /**
     * 指定接口请求服务器域名
     */
    override fun getHost(): String {
        // Overrides the default server, so this request goes to the login host.
        return Constants.LOGIN_HOST_URL
    }


}
