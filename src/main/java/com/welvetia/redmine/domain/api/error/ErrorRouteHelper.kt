/*
 * Turns request failures into BaseView callbacks and returns the HTTP status when there is one.
 * HTTP errors go through parseError and the private route; DNS, timeout and socket exceptions go
 * to noInternetConnection; any other exception's message is shown. A null contract leaves only the
 * logging and does not change the return value.
 */
package com.welvetia.redmine.domain.api.error

import android.util.Log
import com.welvetia.redmine.other.extensions.logE
import com.welvetia.redmine.view.BaseView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

class ErrorRouteHelper {
    companion object {
        private const val LOG_TAG = "ErrorRouteHelper"

        @JvmStatic
        private fun parseError(response: String?): ErrorDto? {
            logE("Error response: $response")
            if (!response.isNullOrEmpty() && isValidJSON(response)) {
                val gson = Gson()
                return try {
                    gson.fromJson(response, ErrorDto::class.java)
                } catch (exception: JsonSyntaxException) {
                    null
                }
            }
            return null
        }

        /**
         * Returns the status code, such as 404, only for HttpException. Null throwables, network
         * failures and other exceptions all give 0.
         */
        @JvmStatic
        fun route(contract: BaseView?, throwable: Throwable?): Int {
            if (throwable == null) {
                return 0
            }
            Log.e(LOG_TAG, throwable.toString())
            if (throwable is HttpException) {
                // An OkHttp error body can be read only once, so it is consumed here as a string
                // for parsing.
                val errorItem = parseError(throwable.response()?.errorBody()?.string())
                route(contract, errorItem, throwable.code())
                return throwable.code()
            } else if (throwable is UnknownHostException) {
                contract?.noInternetConnection()
            } else if (throwable is SocketTimeoutException) {
                contract?.noInternetConnection()
            } else if (throwable is ConnectException) {
                contract?.noInternetConnection()
            } else if (throwable is SocketException) {
                contract?.noInternetConnection()
            } else {
                // An exception with no localized message still calls showError, with an empty
                // string.
                contract?.showError(throwable.localizedMessage ?: "")
            }
            return 0
        }

        @JvmStatic
        private fun route(contract: BaseView?, errorItem: ErrorDto?, code: Int) {
            when (code) {
                400 -> contract?.errorBadRequest()
                401 -> contract?.errorUnauthorized()
                403 -> contract?.errorForbidden()
                404 -> contract?.errorNotFound()
                500 -> contract?.errorInternalServer()
                else -> {
                    val errorMessage = errorItem?.errors?.firstOrNull()
                    if (!errorMessage.isNullOrEmpty()) {
                        contract?.showError(errorMessage)
                    }
                }
            }
        }

        /**
         * Reports whether Gson can parse the text as any JSON value, turning a JsonSyntaxException
         * into false.
         */
        private fun isValidJSON(string: String?): Boolean {
            return try {
                Gson().fromJson(string, Any::class.java)
                true
            } catch (exception: JsonSyntaxException) {
                false
            }
        }
    }
}
