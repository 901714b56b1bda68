/*
 * Holds compute template state as StateFlows that outside code can only read, while writes go
 * through internal suspend emitters or a synchronous clear.
 */
package com.seldaro.compute.feature.template.repository

import com.seldaro.compute.feature.template.model.ComputeTemplate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComputeTemplateRepository {
    // MARK: - Observable State

    private val _allTemplates = MutableStateFlow<List<ComputeTemplate>>(emptyList())
    /**
     * Read-only view over the mutable flow, so collectors cannot write to it.
     */
    val allTemplates: StateFlow<List<ComputeTemplate>> = _allTemplates

    private val _currentTemplate = MutableStateFlow<ComputeTemplate?>(null)
    val currentTemplate: StateFlow<ComputeTemplate?> = _currentTemplate

    private val _marketplaceTemplates = MutableStateFlow<List<ComputeTemplate>>(emptyList())
    val marketplaceTemplates: StateFlow<List<ComputeTemplate>> = _marketplaceTemplates

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    // MARK: - Mutations

    internal suspend fun emitAllTemplates(value: List<ComputeTemplate>) {
        // StateFlow compares by equality, so emitting a list equal to the current one does not
        // notify collectors again.
        _allTemplates.emit(value)
    }

    internal suspend fun emitCurrentTemplate(value: ComputeTemplate?) {
        _currentTemplate.emit(value)
    }

    internal suspend fun emitMarketplaceTemplates(value: List<ComputeTemplate>) {
        _marketplaceTemplates.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoading.emit(value)
    }

    internal suspend fun emitError(value: String?) {
        _error.emit(value)
    }

    // MARK: - Helpers

    fun clear() {
        // clear assigns value directly, so it needs no coroutine. Because each flow is reset in
        // turn, a collector may briefly see a mix of old and cleared values.
        _allTemplates.value = emptyList()
        _currentTemplate.value = null
        _marketplaceTemplates.value = emptyList()
        _isLoading.value = false
        _error.value = null
    }
}
