// Plainest compiling form of the interaction fragment EssayFragment, so that the lesson player (MainActivityPlayer)
// compiles before the interaction fragments do. The interactions area replaces it: delete this file and its
// pom line when src/main/java/com/veldazo/dswplayer/interactions/essay/view/fragment/EssayFragment.kt enters the build.
package com.veldazo.dswplayer.interactions.essay.view.fragment

import androidx.fragment.app.Fragment
import com.veldazo.dswplayer.lesson.viewModel.LessonViewModel

class EssayFragment(val lessonViewModel: LessonViewModel) : Fragment() {
    fun onBackPressed() {
        lessonViewModel.closeInteractions()
    }
}
