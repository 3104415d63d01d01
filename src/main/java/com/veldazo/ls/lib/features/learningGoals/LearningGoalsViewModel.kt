/*
 * Loads a student's learning goals for one of three skills, filters them by selected levels and a
 * key-goal flag, and publishes the results through LiveData for a screen to observe. When
 * registrationId is blank, initiate first fetches the user state to get the level range, current
 * level and registration id, then calls loadBySkill; later calls reuse the stored id. loadBySkill
 * caches the fetched goals, sorted by name, in currentGoal and updates per-skill counts in the
 * shared skills array. filterGoals then narrows that cache into goalAdapterData. afterFiltered
 * changes the level selection and refilters the cache without a new request unless the cache is
 * empty.
 */
package com.veldazo.ls.lib.features.learningGoals

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.veldazo.ls.lib.utils.HelperDetails
import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.ls.lib.webServices.WebServices
import org.json.JSONArray

class LearningGoalsViewModel(application: Application) : AndroidViewModel(application) {
    val errorShown = MutableLiveData<CustomVolley.ErrorMsg?>()
    val loading = MutableLiveData<Boolean>()

    /**
     * Both skill LiveData fields post a fresh list built from the same skills array, whose
     * StudentSkill objects are changed in place between posts.
     */
    val goalsCompletedCount = MutableLiveData<List<StudentSkill>>()

    val goalsUpdateText = MutableLiveData<List<StudentSkill>>()

    /**
     * This is always set to the same goalAdapterData instance, so observers receive the mutated
     * object each time rather than a copy.
     */
    val studentGoalAdapterData = MutableLiveData<StudentGoalAdapterData>()

    val startLevel: Int
        get() = goalAdapterData.startLevel

    val endLevel: Int
        get() = goalAdapterData.endLevel
    val selectedLevels: ArrayList<Int>
        get() = goalAdapterData.selectedLevels
    val isKeyGoal: Boolean
        get() = goalAdapterData.isKeyGoal
    val isKeyGoalConfigure: Boolean
        get() = currentSkillKey.isKeyGoalConfigure

    private var goalAdapterData: StudentGoalAdapterData = StudentGoalAdapterData()
    private var currentGoal: MutableList<StudentGoal>? = null

    var registrationId: String = ""
    var studentCurrentLevel: Int = 1

    val skills = arrayOf(
        StudentSkill("communication", "Communication", 0, 0, 0, false, true),
        StudentSkill("vocabulary", "Vocabulary"),
        StudentSkill("grammar", "Grammar")
    )

    private var params: String = ""
    /**
     * isKeyGoalConfigure and the key-goal test in checkLevelAndKeyGoal both read whichever skill
     * is stored here.
     */
    private var currentSkillKey = skills[0]

    fun initiate(params: String = "?fieldsInclude=skill", skill: StudentSkill = currentSkillKey) {
        this.params = params
        loading.value = true
        if (registrationId.isBlank()) {
            WebServices.userState({
                val goalsResponse = it.getJSONObject("studentLevelInfo")

                // Every "L" is stripped before parsing, so "L3" becomes 3; a value that is still
                // not numeric makes toInt throw inside this callback.
                goalAdapterData.startLevel = goalsResponse.getString("startLevel")
                    .replace("L", "").toInt()
                goalAdapterData.endLevel = goalsResponse.getString("endLevel")
                    .replace("L", "").toInt()
                val currentLevel = goalsResponse.getString("currentLevel")
                    .replace("L", "").toInt()
                studentCurrentLevel = currentLevel
                // Adding the current level means the first filtering shows only goals that have
                // that level.
                goalAdapterData.selectedLevels.add(currentLevel)

                val regArray = it.getJSONArray("registration")
                val regObject = HelperDetails.getRegistrationData(regArray)

                registrationId = regObject.getString("id")
                loadBySkill(registrationId, skill, params)
            }, {
                loading.value = false
                errorShown.value = it
            }, "?fields=+registration,+studentLevelInfo")
        } else {
            loadBySkill(registrationId, skill, params)
        }
    }

    fun loadOnlyGoals(skill: StudentSkill = currentSkillKey) {
        // Requesting the skill that is already current does nothing; other skills are fetched with
        // empty params, so the fieldsInclude query from initiate is not sent.
        if (skill != currentSkillKey) {
            loadBySkill(registrationId, skill, "")
        }
    }

    private fun loadBySkill(
        registrationId: String,
        skill: StudentSkill,
        params: String
    ) {
        // The skill is switched before the request returns, so filtering and isKeyGoalConfigure
        // use the new skill even if the request fails.
        currentSkillKey = skill
        loading.value = true
        WebServices.getGoals(registrationId, skill.key, {
            val studentSkillsArray = it.getJSONArray("studentSkills")
            // When the response has no studentSkills entries, the counts keep their old values and
            // goalsCompletedCount is not posted.
            if (studentSkillsArray.length() > 0) {
                setGoalsCount(studentSkillsArray, skill.key)
            }

            currentGoal = Gson().fromJson(
                it.getJSONArray("studentGoals").toString(),
                Array<StudentGoal>::class.java
            ).sortedBy {
                goal -> goal.goalName
            }.toMutableList()

            filterGoals(currentGoal!!, skill)

            loading.value = false
            errorShown.value = null
        }, { error ->
            loading.value = false
            errorShown.value = error
        }, params)
    }

    private fun filterGoals(currentGoal: MutableList<StudentGoal>, skill: StudentSkill) {
        val list = filterStudentGoals(currentGoal)

        setSelectedSkill(skill.key, list.size)
        goalAdapterData.studentGoals = list
        studentGoalAdapterData.value = goalAdapterData
    }

    private fun setGoalsCount(
        studentSkills: JSONArray,
        key: String
    ) {
        val studentSkillsLength = studentSkills.length()
        if (studentSkillsLength > 0) {
            for (i in 0 until studentSkillsLength) {
                val skillObject = studentSkills.getJSONObject(i)
                val skillName = skillObject.getString("skillName")
                // Any name other than "Grammar" or "Vocabulary" maps to skills[0], so an unknown
                // skill name overwrites the communication counts.
                val skillObj = when (skillName) {
                    "Grammar" -> {
                        skills[2]
                    }
                    "Vocabulary" -> {
                        skills[1]
                    }
                    else -> {
                        skills[0]
                    }
                }
                skillObj.completed = skillObject.getInt("completedGoals")
                skillObj.total = skillObject.getInt("noOfGoals")
                skillObj.selected = key == skillObj.key
            }
        }
        goalsCompletedCount.value = skills.toList()
    }

    private fun setSelectedSkill(key: String, totalGoalsFiltered: Int) {
        for (skill in skills) {
            if (skill.key == key) {
                skill.selected = true
                // Only the current skill keeps a filtered count; every other skill is reset to 0.
                skill.totalGoalsFiltered = totalGoalsFiltered
            } else {
                skill.selected = false
                skill.totalGoalsFiltered = 0
            }
        }
        goalsUpdateText.value = skills.toList()
    }

    private fun filterStudentGoals(
        studentGoals: MutableList<StudentGoal>
    ): ArrayList<StudentGoal> {
        val list = arrayListOf<StudentGoal>()
        studentGoals.forEach {
            checkLevelAndKeyGoal(it, goalAdapterData, list)
        }
        return list
    }

    fun retryError() {
        // Retrying reuses the last params and the current skill, and repeats the user-state call
        // only while registrationId is still blank.
        initiate(params)
    }

    private fun checkLevelAndKeyGoal(
        it: StudentGoal,
        goalAdapterData: StudentGoalAdapterData,
        addingList: ArrayList<StudentGoal>
    ) {
        for (level in it.levels) {
            if (goalAdapterData.selectedLevels.contains(level.first)) {
                // For example, a goal with levels (2,false) and (3,true), selectedLevels [3], a
                // key-goal configured skill and isKeyGoal true: level 2 is not selected, and level
                // 3 is selected and key, so the goal is added; the break keeps it from being added
                // twice.
                if (!currentSkillKey.isKeyGoalConfigure || !goalAdapterData.isKeyGoal || level.second) {
                    addingList.add(it)
                    break
                }
            }
        }
    }

    fun afterFiltered(levels: ArrayList<Int>, isKeyGoal: Boolean) {
        goalAdapterData.selectedLevels = levels

        // The key-goal flag is only taken when the current skill is configured for key goals or
        // more than one level is selected; otherwise the previous flag stays in effect.
        if(isKeyGoalConfigure || levels.size > 1) {
            goalAdapterData.isKeyGoal = isKeyGoal
        }

        // When no goals are cached, the current skill's goals are requested again instead of filtering.
        if (currentGoal.isNullOrEmpty()) {
            loadBySkill(registrationId, currentSkillKey, "")
        } else {
            filterGoals(currentGoal!!, currentSkillKey)
        }
    }
}
