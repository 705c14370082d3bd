/*
 * Gives a list of assets a name. assets is a var, so the list can be replaced after construction.
 */
package com.telvovia.api.data

data class Recommendations(val name: String,
                           var assets: List<Asset>
                           )
