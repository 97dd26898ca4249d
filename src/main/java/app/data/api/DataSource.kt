/*
 * Read by ChatEnvelopeRepository.getChatEnvelope, which treats every value but CACHE as a network
 * fetch.
 */
package app.data.api

enum class DataSource { CACHE, REMOTE }
