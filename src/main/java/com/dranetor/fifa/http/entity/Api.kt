package com.dranetor.fifa.http.entity

/**
 * Every endpoint field is nullable, so callers must handle a missing entry. Only LOG has a
 * default, which lets constructor calls leave it out while every other field must be passed.
 */
data class Api(
        var ACCOUNT: String?,//个人中心
        var AGGREMENT: String?,//隐私协议
        var FORGET: String?,//找回密码发送验证码
        var HELP: String?,//帮助与反馈
        var INVITATION_REWARD: String?,//邀请返利
        var ISLOGIN: String?,//检测登录
        var LOGIN: String?,//登录
        var LOGOUT: String?,//登出
        var PAY: String?,//流量充值购买
        var PAY_HISTORY: String?,//账单记录
        var PRIVACY: String?,//分享
        var PROXY: String?,//更新代理
        var REGIEST: String?,//注册发送验证码
        var SHADOWSOCKS_CHOOSE: String?,//shadowsocks单个节点选择
        var SHADOWSOCKS_GLOBAL: String?,//shadowsocks全局选择
        var URL: String?,//接口
        var ISFROMMAINLAND: String?,//是否内陆
        var MAIN_DEFAULT_VALUE: String?,//内陆默认值
        var SERVICE: String?,//客服链接
        var PUSH: String?,//通知列表
        var GET_CLIENT_IP: String?,
        var LOG: String? = null
)
