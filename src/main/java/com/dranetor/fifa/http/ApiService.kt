/*
 * Each public call goes through request, which runs its work on an RxJava IO thread. It delivers
 * the result or error to the listener on the main thread, then closes the optional loading dialog
 * and calls onFinish. Calls other than getApi read their endpoint from Url.api, which getApi sets.
 * fetch does one blocking HTTP exchange, posting a form when there are parameters and a GET
 * otherwise. call parses the body with Gson into the listener's type.
 */
package com.dranetor.fifa.http

import android.content.Context
import android.util.Log
import com.dranetor.fifa.dialog.LoadingDialog
import com.dranetor.fifa.http.entity.Api
import com.dranetor.fifa.http.entity.ApiResp
import com.dranetor.fifa.http.entity.CheckLogResp
import com.dranetor.fifa.http.entity.CheckLoginResp
import com.dranetor.fifa.http.entity.JsonResp
import com.dranetor.fifa.http.entity.LoginResp
import com.dranetor.fifa.http.entity.MainDefaultValueEntity
import com.dranetor.fifa.http.entity.PushResp
import com.dranetor.fifa.http.entity.RegisterResp
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Calls the API server: the endpoint list is read from Url.BASE_URL, every other call goes to the
 * URL of its field in the stored Api. Calls with parameters are form posts; answers are JSON and
 * come back on the main thread.
 */
class ApiService(private val context: Context) {

    companion object {
        /**
         * The client IP the server reported with the endpoint list.
         */
        var ip = ""
        /**
         * One OkHttp client is shared by every ApiService instance, so all requests use the same
         * connection pool.
         */
        private val client = OkHttpClient()

        fun getInstance(context: Context): ApiService? {
            return ApiService(context)
        }
    }

    /**
     * onFinish runs after onResp or onFail; with showDialog a loading dialog shows until then.
     */
    abstract class OnFinishListener<in T>(val showDialog: Boolean = false) {
        abstract fun onResp(t: T)

        open fun onFail(t: Throwable) {
            Log.e("ApiService", "request failed", t)
        }

        open fun onFinish() {
        }
    }

    fun getApi(listener: OnFinishListener<Int>) {
        request(listener) {
            // Only the first entry is used. A missing list throws a NullPointerException and an
            // empty list an IndexOutOfBoundsException, both inside the work, so the listener gets
            // onFail.
            val api = Url.gson.fromJson(fetch(Url.BASE_URL, null), ApiResp::class.java).api!![0]
            Url.api = api
            ip = fetch(api.GET_CLIENT_IP, null)
            // The fixed 200 is only reached when both fetches and the parse succeed; any exception
            // above goes to onFail instead.
            200
        }
    }

    fun login(user: String, pwd: String, listener: OnFinishListener<LoginResp>) {
        call(listener, mapOf("username" to user, "password" to pwd)) { LOGIN }
    }

    fun register(user: String, pwd: String, listener: OnFinishListener<RegisterResp>) {
        call(listener, mapOf("username" to user, "password" to pwd)) { REGIEST }
    }

    fun logout(user: String, listener: OnFinishListener<LoginResp>) {
        call(listener, mapOf("username" to user)) { LOGOUT }
    }

    fun isLogin(user: String, listener: OnFinishListener<CheckLoginResp>) {
        call(listener, mapOf("username" to user)) { ISLOGIN }
    }

    fun getJsonGlobal(listener: OnFinishListener<List<JsonResp>>) {
        call(listener, null) { SHADOWSOCKS_GLOBAL }
    }

    fun getJsonChoose(listener: OnFinishListener<List<JsonResp>>) {
        call(listener, null) { SHADOWSOCKS_CHOOSE }
    }

    /**
     * Answers whether the server sees this device as coming from the mainland.
     */
    fun checkIp(listener: OnFinishListener<Boolean>) {
        call(listener, null) { ISFROMMAINLAND }
    }

    fun getMainDefaultValue(listener: OnFinishListener<MainDefaultValueEntity>) {
        call(listener, null) { MAIN_DEFAULT_VALUE }
    }

    fun getPush(listener: OnFinishListener<PushResp>) {
        call(listener, null) { PUSH }
    }

    fun checkLog(password: String, listener: OnFinishListener<CheckLogResp>) {
        call(listener, mapOf("password" to password)) { LOG }
    }

    /**
     * The endpoint lambda runs against the stored Api; for example, { LOGIN } picks that field's
     * URL. Reified T lets the anonymous TypeToken capture generic types such as List<JsonResp> for
     * Gson.
     */
    private inline fun <reified T> call(listener: OnFinishListener<T>, params: Map<String, String>?, crossinline url: Api.() -> String?) {
        request(listener) {
            Url.gson.fromJson<T>(fetch(Url.api.url(), params), object : TypeToken<T>() {}.type)
        }
    }

    private fun <T> request(listener: OnFinishListener<T>, work: () -> T) {
        // The dialog is shown on the calling thread before the work is scheduled.
        val dialog = if (listener.showDialog) LoadingDialog.showLoading(context) else null
        Single.fromCallable(work)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                dialog?.dismiss()
                listener.onFinish()
            }
            .subscribe({ listener.onResp(it) }, { listener.onFail(it) })
    }

    private fun fetch(url: String?, params: Map<String, String>?): String {
        // A null URL, as from an Api without that endpoint, throws here, and request turns that
        // into onFail.
        val builder = Request.Builder().url(url!!)
        if (params != null) {
            val form = FormBody.Builder()
            params.forEach { (name, value) -> form.add(name, value) }
            builder.post(form.build())
        }
        // use closes the response and frees its connection, even when the status check below
        // throws.
        client.newCall(builder.build()).execute().use {
            if (!it.isSuccessful) {
                // A non-2xx status, such as 404, becomes an IOException, so an error page is never
                // parsed as data.
                throw IOException("HTTP " + it.code)
            }
            return it.body!!.string()
        }
    }
}
