package com.gallavio.jalrinix.model

import ag.c_2

import java.io.Serializable

/**
 * feature is nullable, so a response may carry no hint.
 */
class RemoteJalriNix(@c_2("feature") val feature: JalriNix?): Serializable
