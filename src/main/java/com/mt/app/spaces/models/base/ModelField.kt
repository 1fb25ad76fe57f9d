/*
 * Marks a model field at runtime, with the JSON key it maps to.
 */
package com.mt.app.spaces.models.base

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ModelField(val json: String = "")
