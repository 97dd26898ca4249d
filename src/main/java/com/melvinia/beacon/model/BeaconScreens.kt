/*
 * Names four SDK screens: article, contact form, previous messages and chat.
 */
package com.melvinia.beacon.model

enum class BeaconScreens { ARTICLE_SCREEN, CONTACT_FORM_SCREEN, PREVIOUS_MESSAGES, CHAT }
