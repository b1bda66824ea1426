/*
 * Measures GPU time between two timestamp queries and keeps a running average in microseconds.
 * start creates the query pair on demand, reads the previous start and end timestamps, adds their
 * difference in nanoseconds to a sum, and issues a new start timestamp; end issues the matching
 * end timestamp, so calls alternate start, GPU work, end. Without timer query support init creates
 * nothing and both calls do nothing.
 */
package com.ixledex.opengl.helper;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;

public class GLTimer implements IDestroyable {
    private static final int GL_QUERY_RESULT = 0x8866;
    private static final int GL_TIMESTAMP = 0x8E28;

    private int startQuery, endQuery;
    public int /*microseconds*/ queryDuration;
    public long /*nanoseconds*/ queryAccum;
    public int queryNumAccum;

    /**
     * Deletes any leftover single query before creating both, so the ids are either a complete
     * pair or both 0.
     */
    public final boolean init(final IGLApi gpu) {
        if(!this.hasQueries()) {
            final IGL gl = gpu.getGL();
            this.destroy(gpu);
            if(gl.isSupported(GLApiExt.queryTimer)) {
                this.startQuery = gl.glGenQuery();
                this.endQuery = gl.glGenQuery();
            }
        }
        return hasQueries();
    }

    private final boolean hasQueries() {
        return !(this.startQuery == 0 || this.endQuery == 0);
    }

    public void start(final IGLApi gpu) {
        if(!this.init(gpu)) return;

        final IGL gl = gpu.getGL();
        /* Calculate query duration in microseconds */
        final long startTime = gl.glGetQueryObjectui64(startQuery, GL_QUERY_RESULT);
        final long endTime = gl.glGetQueryObjectui64(endQuery, GL_QUERY_RESULT);
        queryAccum += endTime - startTime;
        queryNumAccum++;

        /* To get the exact time, several measurements must be made.
         * After 60 measurements have been made, calculate the average. */
        if(queryNumAccum > 60) {
            // The count must exceed 60, so 61 samples are averaged: e.g. 61,000,000 ns / (61 ×
            // 1000) = 1000 µs.
            this.queryDuration = (int)((queryAccum) / ((queryNumAccum) * 1000));
            queryAccum = 0;
            queryNumAccum = 0;
        }

        gl.glQueryCounter(startQuery, GL_TIMESTAMP);
    }

    public void end(final IGL gl) {
        if(!this.hasQueries()) return;
        gl.glQueryCounter(endQuery, GL_TIMESTAMP);
    }

    @Override
    public final void destroy(final IGLApi gpu) {
        final IGL gl = gpu.getGL();
        if(startQuery != 0) {
            gl.glDeleteQuery(startQuery);
            startQuery = 0;
        }
        if(endQuery != 0) {
            gl.glDeleteQuery(endQuery);
            endQuery = 0;
        }
    }

    /**
     * @return [ Integer ]... returns the last rendertime within microseconds
     */
    public final int getDuration() {
        return queryDuration;
    }
}
