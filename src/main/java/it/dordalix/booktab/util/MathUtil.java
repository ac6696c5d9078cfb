/*
 * Scales a length in proportion, solving origLen : len = reqLen : result as result = len * reqLen
 * / origLen.
 */
package it.dordalix.booktab.util;

public class MathUtil {

    public static int getProportionalLength(int origLen, int len, int reqLen) {

        int propoLen;

        // When both references are equal the length is returned unchanged and nothing is logged.
        if (origLen == reqLen) {
            propoLen = len ;
        } else {

            // The product is computed in int before the cast, so large values can overflow. The
            // result is truncated, e.g. origLen 4, len 3, reqLen 10 gives 30 / 4 = 7.5, then 7.
            propoLen = (int) ((float) (len * reqLen) / origLen);


            Log.d("MathUtil", origLen + " : " + len + " = " + reqLen + " : " + propoLen);
        }

        return propoLen;

    }

    public static float getProportionalLength(float origLen, float len, float reqLen) {
        float propoLen;

        if (origLen == reqLen) {
            propoLen = len ;
        } else {

            propoLen = (len * reqLen) / origLen;


            Log.d("MathUtil", origLen + " : " + len + " = " + reqLen + " : " + propoLen);
        }
        return propoLen;
    }


    public static float getProportionalLength(float len, float aspectRatio) {
        return len / aspectRatio;

    }




    /**
     * Truncates the quotient, e.g. 301 / 2.0 gives 150.
     */
    public static int getProportionalLength(int len, float aspectRatio) {
        return (int) (len / aspectRatio);
    }
}
