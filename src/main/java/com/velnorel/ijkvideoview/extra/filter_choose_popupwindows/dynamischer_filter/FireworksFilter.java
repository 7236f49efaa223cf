/*
 * Draws animated fireworks over each video frame. A fragment shader builds two bursts of 20
 * glowing particles from the Time uniform and adds their color to the sampled frame. The base draw
 * path is reused unchanged. onInit sets endTime so the Time clock runs for 1000 s before it
 * restarts, and onDrawArraysPre fills the resolution uniform from the stored output size before
 * every draw. The vertex shader only passes position and texture coordinates through, under the
 * attribute names the base class looks up.
 */
package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter;

import android.opengl.GLES20;

public class FireworksFilter extends DynamischerFilter {

    /**
     * Location of the shader's resolution uniform, found in onInit.
     */
    private int resolution;

    public FireworksFilter() {
        super(FIREWORKS_VERTEX_SHADER, FIREWORKS_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        // Must run first, because it compiles the program that getProgram returns and the lookup
        // below needs that program.
        super.onInit();

        //uniform的初始化
        endTime = 1000;
        // With endTime at 1000, Time keeps growing for 1000 s. The shader uses only the whole and
        // fractional parts of Time*0.5, so the bursts keep cycling throughout.
        resolution = GLES20.glGetUniformLocation(getProgram(), "resolution");
    }

    /**
     * DynamischerFilter.onDraw calls this after glUseProgram and before the draw, so the uniform
     * goes to this program and each frame renders with the current output size. x gets the output
     * height and y gets 70% of the width: a 1280x720 output gives (720.0, 896.0).
     */
    @Override
    protected void onDrawArraysPre() {
        // The shader computes uv as (2*fragCoord - resolution)/resolution.y. With (720, 896),
        // pixel (360, 448) maps to (0, 0); the x shift of -0.5 and the 720/896 scale then move it
        // to about (-0.40, 0).
        GLES20.glUniform2f(resolution, getOutputHeight(), (float) (getOutputWidth()*0.7));
    }

    /**
     * The attribute names Position and TextureCoords match the base class lookups, and the texture
     * coordinates reach the fragment stage unchanged.
     */
    public static final String FIREWORKS_VERTEX_SHADER = "" +
            "attribute vec4 Position;\n" +
            "attribute vec2 TextureCoords;\n" +
            "varying vec2 TextureCoordsVarying;\n" +
            "\n" +
            "void main(){\n" +
            "    gl_Position = Position;\n" +
            "    TextureCoordsVarying = TextureCoords;\n" +
            "}\n" +
            "\n" +
            "\n" +
            "";

    /**
     * Each burst lasts 2 s of Time, because t = Time*0.5. Each of the two explosions uses the
     * whole part of t plus its offset as the seed for its position and color, and the fractional
     * part as its age et. The offset's fraction staggers the bursts: at Time 3.0, burst 0 has id 1
     * and et 0.5, while burst 1 has et about 0.95. A particle travels pt = 1-(et-1)^2, here 0.75,
     * of the way toward its random end point. imageType, randomNum and mouse are not set here. The
     * final color adds the glow to the frame sample.
     */
    public static final String FIREWORKS_FRAGMENT_SHADER = "" +
            "//普通烟花\n" +
            "precision highp float;\n" +//高精度
            "uniform float Time;\n" +//时间时刻
            "uniform float imageType;\n" +
            "uniform float randomNum;\n" +
            "uniform vec3 mouse;\n" +
            "uniform vec2 resolution;\n" +//视图尺寸
            "uniform sampler2D Texture;\n" +//图像
            "varying vec2 TextureCoordsVarying;\n" +//接收传过来的纹理坐标
            "\n" +
            "//普通烟花\n" +
            " #define PI 3.141592653589793238\n" +
            " #define TWOPI 6.283185307179586\n" +
            " #define S(x,y,z) smoothstep(x,y,z)\n" +
            " #define B(x,y,z,w) S(x-z, x+z, w)*S(y+z, y-z, w)\n" +
            "\n" +
            " #define NUM_EXPLOSIONS 2. ///< 烟花数\n" +
            " #define NUM_PARTICLES 20. ///< 烟花的粒子数\n" +
            "\n" +
            "\n" +
            " // Noise functions by Sam Sample\n" +
            " #define MOD3 vec3(.1031,.11369,.13787)\n" +
            "\n" +
            " /// 一生三的哈希函数\n" +
            " vec3 hash31(float p)\n" +
            " {\n" +
            "     vec3 p3 = fract(vec3(p) * MOD3);\n" +
            "     p3 += dot(p3, p3.yzx + 19.19);\n" +
            "     return fract(vec3((p3.x + p3.y) * p3.z, (p3.x + p3.z) * p3.y, (p3.y + p3.z) * p3.x));\n" +
            " }\n" +
            "\n" +
            "\n" +
            " /// 圆形光晕\n" +
            " float light(vec2 uv, vec2 pos, float size)\n" +
            " {\n" +
            "     uv -= pos;\n" +
            "\n" +
            "     size *= size;\n" +
            "     return size / dot(uv, uv);\n" +
            " }\n" +
            "\n" +
            "/// 圆形光晕\n" +
            "float lightF(vec2 uv, vec2 pos, float size)\n" +
            "{\n" +
            "    uv += pos;\n" +
            "\n" +
            "    size *= size;\n" +
            "    return size / dot(uv, uv);\n" +
            "}\n" +
            "\n" +
            " vec3 explosion(vec2 uv, vec2 p, float seed, float t)\n" +
            " {\n" +
            "     vec3 col = vec3(0.);\n" +
            "\n" +
            "     vec3 en = hash31(seed); ///< 控制颜色和闪烁\n" +
            "     vec3 baseCol = en;      ///< 随机烟花的颜色\n" +
            "\n" +
            "     for (float i = 0.; i < NUM_PARTICLES; i++)\n" +
            "     {\n" +
            "         vec3 n = hash31(i) - .5;\n" +
            "\n" +
            "         vec2 startP = p - vec2(0., t * t * .1);     ///< 烟花整体随时间下落的效果\n" +
            "         vec2 endP = startP + normalize(n.xy) * n.z; ///< 同时随机爆炸的方向，计算爆炸后各个粒子的终点位置\n" +
            "\n" +
            "         /// 粒子的移动\n" +
            "         float pt = 1. - pow(t - 1., 2.);\n" +
            "         vec2 pos = mix(p, endP, pt);\n" +
            "\n" +
            "         /// 粒子的尺寸随着时间平滑减小\n" +
            "         float size = mix(0.015, 0.005, S(0., .1, pt));\n" +
            "         size *= S(1., .1, pt);\n" +
            "\n" +
            "         /// 随机闪烁（脉冲）\n" +
            "         float sparkle = (sin((pt + n.z) * 100.) * .5 + .5);\n" +
            "         sparkle = pow(sparkle, pow(en.x, 3.) * 50.) * mix(0.01, .01, en.y * n.y);\n" +
            "\n" +
            "         size += sparkle * B(0.6, 1.0, 0.1, t);       ///< 我个人更喜欢这种效果\n" +
            "         // size += sparkle * B(en.x, en.y, en.z, t); ///< 每个粒子闪烁的程度不同\n" +
            "         if(imageType == 0.0)\n" +
            "         {\n" +
            "             col += baseCol * lightF(uv, pos, size);\n" +
            "         }else if(imageType == 1.0)\n" +
            "         {\n" +
            "             col += baseCol * lightF(uv, pos, size);\n" +
            "         }else\n" +
            "         {\n" +
            "             col += baseCol * lightF(uv, pos, size);\n" +
            "         }\n" +
            "     }\n" +
            "\n" +
            "     return col;\n" +
            " }\n" +
            "\n" +
            " void mainImage( out vec4 fragColor, in vec2 fragCoord )\n" +
            " {\n" +
            "     vec2 uv = (2.*fragCoord - resolution.xy) / resolution.y;\n" +
            "     //vec2 uv = fragCoord.xy / resolution.xy;\n" +
            "     uv.x -= .5;\n" +
            "     uv.x *= resolution.x / resolution.y;\n" +
            "\n" +
            "     float t = Time * .5;\n" +
            "\n" +
            "     vec3 c = vec3(0.);\n" +
            "\n" +
            "     for (float i = 0.; i < NUM_EXPLOSIONS; i++)\n" +
            "     {\n" +
            "         float et = t + i * 1234.45235; ///< 增加每个烟花的随机性（爆炸点、时间）\n" +
            "\n" +
            "         float id = floor(et);\n" +
            "         et -= id; ///< fract\n" +
            "\n" +
            "         vec2 p = hash31(id).xy;       ///< 随机烟花的位置（爆炸点）\n" +
            "         p.x -= .5;\n" +
            "         p.x *= 1.6;\n" +
            "         c += explosion(uv, p, id, et);\n" +
            "     }\n" +
            "\n" +
            "     fragColor = vec4(c, 1.);\n" +
            " }\n" +
            " void main(void)\n" +
            " {\n" +
            "     mainImage(gl_FragColor, gl_FragCoord.xy);\n" +
            "\n" +
            "     vec4 mask = texture2D(Texture, TextureCoordsVarying);\n" +
            "     gl_FragColor = mask + gl_FragColor;\n" +
            " }\n" +
            "";

}
