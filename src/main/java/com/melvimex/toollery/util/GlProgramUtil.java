/*
 * Compiles a vertex shader and a fragment shader from source text and links them into an OpenGL ES
 * 2.0 program, returning its GL handle or 0. At every failure point the driver's info log is
 * written and every GL object created so far is deleted, so callers only have to compare the
 * result with 0. All calls need a thread with a current GL context.
 */
package com.melvimex.toollery.util;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Builds GL programs from shader sources.
 */
public class GlProgramUtil {
    private static final String TAG = "GlProgramUtil";

    // Compiles one shader; 0 when it does not compile.
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        // A one-element array because the GLES20 binding writes query results into an array at the
        // given offset.
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Shader was not compiled: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Compiles both sources and links them; the program, or 0 when a step fails (the failure is
     * logged).
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        // Both sources are compiled even when the vertex one fails, so the log shows the errors of
        // both in one run.
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            // Deleting shader 0 is ignored, so whichever one compiled goes.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The linked program keeps what it needs; the shaders are flagged for deletion.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Uses the same check as compile status: anything but GL_TRUE is a failed link.
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Program was not linked: " + GLES20.glGetProgramInfoLog(program));
            // Deleting the program detaches the shaders flagged above, which lets GL free them
            // too.
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
