/*
 * Holds (data, timestamp) pairs in one static first-in, first-out LinkedList that all instances
 * share. Instances add and clear entries, and the static peek reads the head without removing it.
 */
package com.quadetor.quadetor_release_beta;

import android.util.Pair;

import java.util.LinkedList;
import java.util.Queue;

public class QueueManager {

    protected static Queue<Pair<String, Long>> mObdQueue = new LinkedList<Pair<String, Long>>();

    protected void mQueueConstructor(String data, Long timestamp){
        Pair<String, Long> pair = new Pair<String, Long>(data, timestamp);
        mObdQueue.add(pair);
    }

    protected static Pair<String, Long> mQueuePeek(){
        return mObdQueue.peek();
    }

    protected boolean mPurgeObdQueue(){
        if(!mObdQueue.isEmpty()){
            mObdQueue.clear();
        }
        // Returns true even when the queue was already empty.
        return true;
    }

}
