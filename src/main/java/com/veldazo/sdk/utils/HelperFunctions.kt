package com.veldazo.sdk.utils

import kotlin.random.Random

fun <T> Array<T>.swap(index1: Int, index2: Int){
    val t = this[index1]
    this[index1] = this[index2]
    this[index2] = t
}

// Moves every element still at its original index to a randomly chosen other index.
fun <E> ArrayList<E>.shuffleNotSamePosition(){
    val pairs: Array<Pair<Int, E>?> = arrayOfNulls(this.size)
    forEachIndexed { index, el ->
        pairs[index] = Pair(index, el)
    }

    // A single-element list leaves no other index, so random() throws NoSuchElementException; an
    // empty list passes unchanged.
    pairs.forEachIndexed { index, i ->
        if (i?.first == index) {
            pairs.swap(index, pairs.indices.toMutableList()
                .apply {
                    remove(index)
                }.random(Random))
        }
    }

    clear()
    pairs.forEach {
        if (it != null) add(it.second)
    }
}
