// Plainest compiling form of the interaction fragment OrderingSentencesFragment, so that the lesson player (MainActivityPlayer)
// compiles before the interaction fragments do. The interactions area replaces it: delete this file and its
// pom line when src/main/java/com/veldazo/dswplayer/interactions/orderingSentences/view/fragment/OrderingSentencesFragment.kt enters the build.
package com.veldazo.dswplayer.interactions.orderingSentences.view.fragment

import androidx.fragment.app.Fragment
import com.veldazo.dswplayer.lesson.viewModel.LessonViewModel

class OrderingSentencesFragment(val lessonViewModel: LessonViewModel) : Fragment() {
    fun onBackPressed() {
        lessonViewModel.closeInteractions()
    }
}
