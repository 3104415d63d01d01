package com.veldazo.sdk.interaction.dragAndDrop.matchResponse.view

import com.veldazo.sdk.interaction.dragAndDrop.textAndImage.view.TextAndImageActivity

/**
 * "Match responses": text prompts, each matched with its response from the sheet of responses.
 * The matching, checking and scoring are those of the text-and-image interaction.
 */
class MatchResponseActivity : TextAndImageActivity() {
    override val screenName = "iap_match_responses"
}
