package com.melvimex.toollery.filter;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public interface Filter {
    /**
     * Get the filter name
     *
     * @return the filter name
     */
    String getName();

    /**
     * Render the filter
     *
     * @param vertexBuffer   The vertex buffer
     * @param texCoordBuffer The texture coordinate buffer
     * @param indexBuffer    The index buffer
     */
    void draw(FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer, ShortBuffer indexBuffer);

    /**
     * Get the background color.
     *
     * @return the background color
     */
    int getBackgroundColor();

    /**
     * Compile and link the shader program
     */
    void createProgram();

    /**
     * Frees the program made by createProgram or draw. Implementations here build it again on a
     * later draw once glIsProgram reports it gone.
     */
    void deleteProgram();
}
