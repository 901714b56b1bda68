/*
 * Holds one compute template record as an immutable, serializable value with a default for every
 * field, so an instance can be built or decoded even when most properties are absent.
 */
package com.seldaro.compute.feature.template.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Because every constructor parameter has a default, kotlinx.serialization treats each as
 * optional: a payload missing reviewStatus decodes with "draft", visibility falls back to
 * "private", and the nullable fields stay null unless supplied.
 */
@Serializable
data class ComputeTemplate(
    val templateId: String = "",
    val businessId: String = "",
    val ownerUserId: String = "",
    val name: String = "",
    val description: String = "",
    val category: String = "UTILITY",
    val icon: String = "",
    val isBuiltin: Boolean = false,
    val jobType: String = "COMMAND",
    val commandTemplate: String = "",
    val argsTemplate: List<String> = emptyList(),
    val dockerImage: String = "",
    val envTemplate: Map<String, String> = emptyMap(),
    val defaultTimeout: Long = 300000,
    val defaultCpu: Int = 1,
    val defaultMemoryMb: Int = 512,
    val requiredLabels: List<String> = emptyList(),
    val parameters: List<ComputeTemplateParameter> = emptyList(),
    val tags: List<String> = emptyList(),
    val usageCount: Long = 0,
    val kind: String = "job",
    val visibility: String = "private",
    val reviewStatus: String = "draft",
    /** Serialized JSON payload; nullable. */
    val payloadJson: String? = null,
    /** Review note; nullable. */
    val reviewNote: String? = null,
    /** Publication timestamp; nullable. */
    val publishedAt: String? = null,
    /** Install counter. */
    val installCount: Long = 0,
    val isDeleted: Int = 0,
) : BaseDataClass()
