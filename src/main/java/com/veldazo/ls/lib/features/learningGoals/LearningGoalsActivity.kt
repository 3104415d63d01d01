/*
 * Shows the student's learning goals per skill and filters them by level and key goals. The screen
 * reads everything from LearningGoalsViewModel through LiveData observers. Tabs come from
 * viewModel.skills, and their labels are rewritten with completed/total counts when
 * goalsCompletedCount emits. Tapping a tab calls loadOnlyGoals. Ticking a level or the key-goal
 * box calls afterFiltered with the ticked levels. Each studentGoalAdapterData emission rebuilds
 * the level boxes and replaces goals, the list the adapter reads. initiate runs last, after every
 * observer is attached.
 */
package com.veldazo.ls.lib.features.learningGoals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.veldazo.ls.lib.R
import com.veldazo.sdk.customView.CustomSnackbar
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.ls.lib.webServices.CustomVolley

/**
 * The student's learning goals: one tab per skill (completed / total), the goals of the selected
 * skill for the levels ticked below the tabs, optionally only key goals.
 */
class LearningGoalsActivity : AppCompatActivity() {

    /**
     * Lazy, so the ViewModel is fetched on first use, after the activity exists.
     */
    private val viewModel: LearningGoalsViewModel by lazy {
        ViewModelProviders.of(this).get(LearningGoalsViewModel::class.java)
    }
    private val goals = arrayListOf<StudentGoal>()
    private var snackBar: CustomSnackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learning_goals)
        HelperFunctions.setOrientation(this)
        findViewById<ImageView>(R.id.goalsBack).setOnClickListener { finish() }

        val tabs = findViewById<TabLayout>(R.id.skillTabs)
        // The first tab added is selected before the listener exists, so the first load comes from
        // initiate rather than a tab event.
        viewModel.skills.forEach { tabs.addTab(tabs.newTab().setText(it.name).setContentDescription(it.key)) }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = viewModel.loadOnlyGoals(viewModel.skills[tab.position])
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        val list = findViewById<RecyclerView>(R.id.goalsList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = GoalsAdapter()
        findViewById<CheckBox>(R.id.keyGoal).setOnClickListener { applyFilter() }

        viewModel.loading.observe(this, Observer {
            findViewById<View>(R.id.goalsLoading).visibility = if (it) View.VISIBLE else View.GONE
        })
        viewModel.errorShown.observe(this, Observer {
            // Null means no error to show.
            if (it == null) return@Observer
            viewModel.loading.value = false
            snackBar = CustomSnackbar.make(findViewById(R.id.rootGoals),
                if (it == CustomVolley.ErrorMsg.SyncError) CustomSnackbar.Type.API else CustomSnackbar.Type.INTERNET) {
                snackBar?.dismiss()
                viewModel.retryError()
            }
            snackBar?.show()
        })
        viewModel.goalsCompletedCount.observe(this, Observer { skills ->
            skills.forEachIndexed { i, skill -> tabs.getTabAt(i)?.text = "${skill.name} ${skill.completed}/${skill.total}" }
        })
        viewModel.goalsUpdateText.observe(this, Observer { skills ->
            val selected = skills.firstOrNull { it.selected } ?: return@Observer
            findViewById<TextView>(R.id.goalsCount).text = "${selected.totalGoalsFiltered} ${selected.name} goals"
        })
        viewModel.studentGoalAdapterData.observe(this, Observer { data ->
            showLevels(data)
            goals.clear()
            goals.addAll(data.studentGoals)
            list.adapter?.notifyDataSetChanged()
        })
        viewModel.initiate()
    }

    /** One tick box per level of the student's course, ticked for the selected levels. */
    private fun showLevels(data: StudentGoalAdapterData) {
        val container = findViewById<LinearLayout>(R.id.levelsContainer)
        container.removeAllViews()
        // Inclusive range: start 1 and end 3 give L1, L2 and L3. A start above the end gives no
        // boxes.
        for (level in data.startLevel..data.endLevel) {
            val box = CheckBox(this)
            box.text = "L$level"
            // The level is kept as the box tag, which applyFilter reads back as an Int.
            box.tag = level
            box.isChecked = data.selectedLevels.contains(level)
            box.setOnClickListener { applyFilter() }
            container.addView(box)
        }
        val keyGoal = findViewById<CheckBox>(R.id.keyGoal)
        keyGoal.visibility = if (viewModel.isKeyGoalConfigure) View.VISIBLE else View.GONE
        // The key-goal box is hidden unless key goals are configured, but its ticked state is
        // still set.
        keyGoal.isChecked = data.isKeyGoal
    }

    private fun applyFilter() {
        val container = findViewById<LinearLayout>(R.id.levelsContainer)
        val levels = arrayListOf<Int>()
        // Every child of the container is a level box, so the ticked levels are collected in
        // order.
        for (i in 0 until container.childCount) {
            val box = container.getChildAt(i) as CheckBox
            if (box.isChecked) levels.add(box.tag as Int)
        }
        // The filtered result comes back through studentGoalAdapterData.
        viewModel.afterFiltered(levels, findViewById<CheckBox>(R.id.keyGoal).isChecked)
    }

    private inner class GoalsAdapter : RecyclerView.Adapter<GoalsAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.goalName)
            val levels: TextView = view.findViewById(R.id.goalLevels)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_learning_goal, parent, false))

        override fun getItemCount() = goals.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val goal = goals[position]
            holder.name.text = goal.goalName
            holder.name.setCompoundDrawablesWithIntrinsicBounds(
                if (goal.completed) R.drawable.bg_circle_completed_ls else R.drawable.bg_circle_filled_ls, 0, 0, 0)
            // Each entry splits into a level and a key flag: a level 2 entry and a level 3 key
            // entry give "L2, L3 (key)".
            holder.levels.text = goal.levels.joinToString { (level, key) -> "L$level" + if (key) " (key)" else "" }
        }
    }
}
