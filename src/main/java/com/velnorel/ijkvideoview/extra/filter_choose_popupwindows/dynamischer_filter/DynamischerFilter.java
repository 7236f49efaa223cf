/*
 * Runs a GPUImage filter from its own vertex and fragment shader pair and feeds the shader a Time
 * uniform. Time counts seconds from a start mark and restarts once it passes endTime. onInit
 * compiles the program and looks up the attribute and uniform locations that onDraw later binds
 * the quad and texture to. onDraw runs queued tasks, draws a four-vertex strip, and calls the
 * onDrawArraysPre hook just before the draw so subclasses can set extra uniforms. Tasks added
 * through runOnDraw wait in a locked queue until the next onDraw drains it.
 */
package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * 动画滤镜基类
 */
public class DynamischerFilter extends GPUImageFilter {

    /**
     * Backs the overridden runOnDraw; its own monitor guards both adding and draining, and onDraw
     * empties it once per frame.
     */
    private final LinkedList<Runnable> runOnDraw;
    private final String vertexShader;
    private final String fragmentShader;
    /**
     * Set by onInit and returned by getProgram, so a subclass that looks up its own uniforms must
     * do so after super.onInit().
     */
    protected int glProgId;
    private int glAttribPosition;
    private int glUniformTexture;
    private int glAttribTextureCoordinate;
    private int outputWidth;
    private int outputHeight;

    /**
     * Seconds since startTime as of the last onDraw; this is the value sent to the shader as Time.
     */
    float currentTime;
    /**
     * Location of the Time uniform. It is -1 when the shader does not declare it, as with the
     * default pair, and GL then ignores the glUniform1f call.
     */
    int time;
    /**
     * Wall-clock seconds at which the current cycle began; 0 means no frame has been drawn yet.
     */
    double startTime;
    /**
     * Cycle length in seconds; subclasses may change it in onInit.
     */
    protected float endTime;

    public DynamischerFilter(String vertexShader, String fragmentShader) {
        runOnDraw = new LinkedList<>();
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        currentTime = 0;
        startTime = 0;
        endTime = 6;
    }

    /**
     * Pass-through pair whose attribute and sampler names match the names onInit looks up.
     */
    private static final String DEFAULT_VERTEX_SHADER = "" +
            "attribute vec4 Position;\n" + //attribute变量只能在vertex shader中使用,一般用于保存顶点数据的.
            "attribute vec4 TextureCoords;\n" + //纹理坐标数据
            " \n" +
            "varying vec2 textureCoordinate;\n" +//顶点着色器输出，片段着色器输入
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = Position;\n" +
            "    textureCoordinate = TextureCoords.xy;\n" +
            "}";

    private static final String DEFAULT_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D Texture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(Texture, textureCoordinate);\n" +
            "}"; //只做了透传

    public DynamischerFilter() {
        this(DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        glProgId = OpenGlUtils.loadProgram(vertexShader, fragmentShader);
        glAttribPosition = GLES20.glGetAttribLocation(glProgId, "Position");
        glUniformTexture = GLES20.glGetUniformLocation(glProgId, "Texture");
        glAttribTextureCoordinate = GLES20.glGetAttribLocation(glProgId,
                "TextureCoords");

        time = GLES20.glGetUniformLocation(glProgId,"Time");
    }

    @Override
    public void onInitialized() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteProgram(glProgId);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        outputWidth = width;
        outputHeight = height;
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer,
                       final FloatBuffer textureBuffer) {
        GLES20.glUseProgram(glProgId); //准备好OpenGL程序，绘制之前必须先调用

        //计算这段动画持续时间
        if(startTime == 0){
            // On the first frame the start mark is set to now, so Time begins near 0.
            startTime = System.currentTimeMillis()/1000.0;
        }
        // This check reads the value from the previous frame. With endTime 6, a frame at 6.02 s
        // still draws Time 6.02, and the next frame restarts the clock near 0.
        if(currentTime > endTime){
            currentTime = 0;
            startTime = System.currentTimeMillis()/1000.0;
        }
        currentTime = (float)((System.currentTimeMillis()/1000.0)-startTime);
        GLES20.glUniform1f(time,currentTime);

        //传入shader的绘制前工作
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return;
        }
        // glVertexAttribPointer reads from the buffer's current position, so rewinding keeps the
        // vertex data aligned. Two floats per vertex for four vertices means each buffer needs at
        // least 8 floats.
        cubeBuffer.position(0);
        //glVertexAttribPointer函数用于顶点着色器输入数据
        GLES20.glVertexAttribPointer(glAttribPosition, 2, GLES20.GL_FLOAT,false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(glAttribPosition);//开启这个顶点数组

        textureBuffer.position(0);
        //glVertexAttribPointer函数用于顶点着色器输入数据
        GLES20.glVertexAttribPointer(glAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(glAttribTextureCoordinate);//开启这个顶点数组
        // An id of -1 skips the bind, and the sampler reads whatever texture is already bound on
        // unit 0.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //激活指定纹理单元
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);//绑定图片到纹理单元
            GLES20.glUniform1i(glUniformTexture, 0);// 纹理采样器，一般0
        }
        // The program is already in use at this point, so uniforms set in this hook apply to the
        // draw below.
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);//开始绘制
        // Disabling both arrays and unbinding the texture after the draw keeps this draw's state
        // out of later GL calls.
        GLES20.glDisableVertexAttribArray(glAttribPosition);
        GLES20.glDisableVertexAttribArray(glAttribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    protected void onDrawArraysPre() {
    }

    @Override
    protected void runPendingOnDrawTasks() {
        // Tasks run in FIFO order, and a task queued during the drain runs in the same pass. The
        // drain holds the same lock as runOnDraw, so a task queued from another thread waits.
        synchronized (runOnDraw) {
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }

    @Override
    public int getOutputWidth() {
        return outputWidth;
    }

    @Override
    public int getOutputHeight() {
        return outputHeight;
    }

    @Override
    public int getProgram() {
        return glProgId;
    }

    @Override
    public int getAttribPosition() {
        return glAttribPosition;
    }

    @Override
    public int getAttribTextureCoordinate() {
        return glAttribTextureCoordinate;
    }

    @Override
    public int getUniformTexture() {
        return glUniformTexture;
    }

    @Override
    protected void runOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

}
