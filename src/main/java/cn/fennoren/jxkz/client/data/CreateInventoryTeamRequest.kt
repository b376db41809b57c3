/*
 * Request carrying the one required name for a new inventory team.
 */
package cn.fennoren.jxkz.client.data

data class CreateInventoryTeamRequest(
    val name: String
)
