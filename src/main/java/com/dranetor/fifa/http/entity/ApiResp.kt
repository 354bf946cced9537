/*
 * Holds a nullable, mutable list of Api entries as one response.
 */
package com.dranetor.fifa.http.entity

data class ApiResp(var api: List<Api>?)
