/*
 * Data holder for a service name, its typed required fields and its id field names.
 */
package com.lordaren.els.model.message

import com.lordaren.els.model.Type

data class CreateServiceMessage(
    val serviceName: String, val requiredFields: Map<String, Type>, val idFields: List<String>
)
