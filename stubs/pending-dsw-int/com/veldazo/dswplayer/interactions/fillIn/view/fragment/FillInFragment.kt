// Plainest compiling form of the interaction fragment FillInFragment, so that the lesson player (MainActivityPlayer)
// compiles before the interaction fragments do. The interactions area replaces it: delete this file and its
// pom line when src/main/java/com/veldazo/dswplayer/interactions/fillIn/view/fragment/FillInFragment.kt enters the build.
package com.veldazo.dswplayer.interactions.fillIn.view.fragment

import androidx.fragment.app.Fragment
import com.veldazo.dswplayer.lesson.viewModel.LessonViewModel

class FillInFragment(val lessonViewModel: LessonViewModel) : Fragment() {
    fun onBackPressed() {
        lessonViewModel.closeInteractions()
    }
}
