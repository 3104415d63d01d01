// Build bridge, not part of the app: stands in for com.veldazo.ls.lib.features.updates.ForceUpdateActivity
// (src/main/java/com/veldazo/ls/lib/features/updates) only until that file is in the build; its owner then drops
// this file and its pom line. It shows nothing.
package com.veldazo.ls.lib.features.updates

class ForceUpdateActivity : androidx.appcompat.app.AppCompatActivity()
