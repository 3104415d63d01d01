// Build bridge, not part of the app: stands in for PrivacyPolicyActivity (src/main/java/com/veldazo/ls/lib/features/about/privacyPolicy)
// only until that file is in the build; its owner then drops this file and its pom line. It shows nothing.
package com.veldazo.ls.lib.features.about.privacyPolicy

class PrivacyPolicyActivity : androidx.appcompat.app.AppCompatActivity()
