/*
 * Builds the current user's list of completed encounters from two web calls. getData fetches a
 * level summary and turns every unit's encounterSummary into encounterList, newest first, before
 * calling completion. setEncounters takes a list, sets currentLevel from its first entry and
 * collects its distinct levels. loadData then goes through encounterList one entry at a time,
 * requesting lesson summaries for units in selectedLevel, or for all units when it is 0. When the
 * walk ends, the results go to encounters newest first; a failed request stops the walk and posts
 * to errorShown.
 */
package com.veldazo.ls.lib.features.myLastEncounter

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.veldazo.ls.lib.application.SharedContext
import com.veldazo.ls.lib.utils.Constants
import com.veldazo.ls.lib.utils.HelperFunctions
import com.veldazo.ls.lib.webServices.CustomVolley
import com.veldazo.ls.lib.webServices.WebServices
import org.json.JSONObject

class MyLastEncounterViewModel: ViewModel() {

    /**
     * Set to the failing request's error, and reset to null each time a full walk finishes.
     */
    val errorShown = MutableLiveData<CustomVolley.ErrorMsg>()
    val loading = MutableLiveData<Boolean>()
    /**
     * Receives the same webServiceDataList instance, so the next loadData clears the list that
     * observers already hold.
     */
    val encounters = MutableLiveData<ArrayList<MyLastEncounterData>>()
    private var jsonObject: JSONObject? = null
    var encounterList = ArrayList<MyLastEncounterData>()
    var webServiceDataList = ArrayList<MyLastEncounterData>()
    var levelsList = ArrayList<Int>()
    /**
     * 0 when there are no encounters; a selectedLevel of 0 makes loadData keep every level.
     */
    var currentLevel = 0
    var selectedLevel = 0

    /**
     * On success, jsonObject is replaced and encounterList rebuilt before completion runs; on
     * failure, error is passed straight through and encounterList keeps its old contents.
     */
    fun getData(completion: () -> Unit, error: (CustomVolley.ErrorMsg) -> Unit) {
        WebServices.getLevelSummary(
            SharedContext.userId,{
            jsonObject = it
            getLastEncounter()
            completion.invoke()
        },error)
    }

    /**
     * The list must be assigned first because lastEncounterValue reads this.encounterList.
     * selectedLevel is reset to currentLevel, so the next loadData keeps only that level.
     */
    fun setEncounters(encounterList: ArrayList<MyLastEncounterData>) {
        this.encounterList = encounterList
        currentLevel = lastEncounterValue?.level ?: 0
        selectedLevel = currentLevel


        // A set drops repeated levels: entries with levels 3, 1, 3 give levelsList [1, 3] after
        // sorting.
        var levelsListTemp: MutableSet<Int> = hashSetOf()
        encounterList.forEach {
            levelsListTemp.add(it.level)
        }
        levelsList = levelsListTemp.toMutableList() as ArrayList<Int>
        levelsList.sort()
    }

    /**
     * Clears earlier results and raises loading before the chain of requests starts at the first
     * entry.
     */
    fun loadData() {
        loading.value = true
        webServiceDataList.clear()
        loadData(0)
    }

    // Fetches the lesson summaries one encounter at a time, then publishes the sorted result
    private fun loadData(index: Int) {
        // Requests run one after another in encounterList order, because each success callback
        // starts the next index. Skipped entries go straight on to the next index without a
        // request.
        if (index < encounterList.size) {
            val obj = encounterList[index]
            // With selectedLevel 2, only entries whose level is 2 are requested; with 0, every
            // entry is.
            if (selectedLevel == 0 || obj.level == selectedLevel) {
                WebServices.getLessonSummary(
                    SharedContext.userId, obj.unitId,  {
                       // With org.json, getJSONArray throws if the key is missing, so every
                       // response must carry encountersSummaries, even an empty one.
                       val encountersSummaries = it.getJSONArray("encountersSummaries")
                        val count = encountersSummaries.length()
                        if (count > 0) {
                            for (idx in 0 until count) {
                                val summary = encountersSummaries.getJSONObject(idx)

                                val date = HelperFunctions.getSimpleDateFormat().parse(summary.getString(
                                    "dateCompletion"))!!

                                // Check if "score" is present and not null
                                val score = if (summary.has("score") && !summary.isNull("score"))
                                    summary.getInt("score")
                                else null

                                // Unit, level and unitId come from the encounterList entry being
                                // walked, not from the summary, so all summaries of one unit share
                                // them.
                                webServiceDataList.add(MyLastEncounterData(
                            score,
                            obj.unit,
                            Constants.getDateParser("hh:mm a").apply {
                                // The time zone is applied only when SharedContext has one. For
                                // example, 09:05 PM is shown as 09:05 p.m.
                                SharedContext.timeZone?.let {
                                    timeZone = it
                                }
                            }.format(date).replace("AM", "a.m.").replace("PM", "p.m."),
                            Constants.getDateParser("MMM d, yyyy").apply {
                                SharedContext.timeZone?.let {
                                    timeZone = it
                                }
                            }.format(date),
                                    summary.getString("teacherFullName"),

                                    // Check if "feedback" is present and not null
                                    if (summary.has("feedback")  && !summary.isNull("feedback")
                                      )
                                    {
                                        summary.getString("feedback")
                                    } else "",

                                    summary.getString( "result"),
                                    date.time,
                                    obj.level,
                                    obj.unitId
                                ))
                            }
                        }
                        // Called only after every summary in this response has been added, which
                        // keeps the results in request order until the final sort.
                        loadData(index + 1)

                }, { error ->
                    errorShown.value = error
                    // The chain stops here: encounters is not updated and later entries are never
                    // requested.
                    loading.value = false
                })
            }
            else{
                loadData(index + 1)
            }

        } else {
            // Cleared only when the walk reaches the end, so the last failure shown stays until a
            // complete load succeeds.
            errorShown.value = null
            if (webServiceDataList.size > 1) {
                // Sorted by completion time in milliseconds, so the newest encounter comes first.
                webServiceDataList.sortByDescending { it.milliSecond }
            }
            encounters.value = webServiceDataList
            loading.value = false
        }
    }

    /**
     * Goes through elements, then units, then encounterSummary, and adds one entry per unit that
     * has a non-null summary. Levels without units and units without a summary are skipped. If
     * jsonObject is null, encounterList stays empty.
     */
    private fun getLastEncounter() {
        encounterList.clear()
        jsonObject?.let {
            it.getJSONArray("elements")?.let {
                val count = it.length()
                if (count > 0) {
                    for (idx in 0 until count) {
                        val level = it.getJSONObject(idx)
                        if (!level.isNull("units") && level.has("units")) {
                            val units = level.getJSONArray("units")
                            val unitCount = units.length()
                            if (unitCount > 0) {
                                for (idx2 in 0 until unitCount) {
                                    val unit = units.getJSONObject(idx2)
                                    if (unit.has("encounterSummary") && !unit.isNull("encounterSummary")) {
                                        val encounterSummary = unit.getJSONObject("encounterSummary")

                                        val date = HelperFunctions.getSimpleDateFormat().parse(encounterSummary.getString(
                                            "dateCompletion"))!!

                                        // Check if "score" is present and not null
                                        val score = if (encounterSummary.has("score") && !encounterSummary.isNull("score"))
                                            encounterSummary.getInt("score")
                                            else null

                                        encounterList.add(MyLastEncounterData(
                                            score,
                                            unit.getInt("unitNumber"),
                                            Constants.getDateParser("hh:mm a").apply {
                                                SharedContext.timeZone?.let {
                                                    timeZone = it
                                                }
                                            }.format(date).replace("AM", "a.m.").replace("PM", "p.m."),
                                            Constants.getDateParser("MMM d, yyyy").apply {
                                                SharedContext.timeZone?.let {
                                                    timeZone = it
                                                }
                                            }.format(date),
                                            encounterSummary.getString("teacherFullName"),

                                            // Check if "feedback" is present and not null
                                            if (encounterSummary.has("feedback") && !encounterSummary.isNull("feedback"))
                                                encounterSummary.getString("feedback") else "",
                                            encounterSummary.getString("result"),
                                            date.time,
                                            level.getInt("levelNumber"),
                                            unit.getString("unitId")
                                        ))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Sorted newest first so lastEncounterValue returns the latest encounter.
        if (encounterList.size > 1) {
            encounterList.sortByDescending { it.milliSecond }
        }
    }

    /**
     * Returns the first entry, which is the newest only when the list has been sorted as
     * getLastEncounter does. With setEncounters it depends on the order of the list passed in.
     */
    val lastEncounterValue: MyLastEncounterData?
        get() = if (encounterList.size > 0) {
            encounterList[0]
        } else null
}
