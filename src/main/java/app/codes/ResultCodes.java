/*
 * Named result codes ranging from -28 to 23. The values -19 to -28 are int and the rest are byte.
 * Several names share a value: codeTwo, codeTwoB and codeTwoC all equal 2, as do code4 and code4b,
 * so a comparison against one also matches the others. Interface fields are implicitly public,
 * static and final.
 */
package app.codes;

public interface ResultCodes {

    byte codeNeg15 = -15;

    byte code23 = 23;

    byte code4 = 4;

    byte code10 = 10;

    byte codeOne = 1;

    byte codeZero = 0;

    byte codeTwo = 2;

    byte codeNeg12 = -12;

    byte codeNeg1 = -1;

    byte codeNeg7 = -7;

    int codeNeg22 = -22;

    byte codeNeg9 = -9;

    byte codeNeg18 = -18;

    byte codeNeg17 = -17;

    int codeNeg24 = -24;

    byte codeNeg11 = -11;

    byte codeNeg10 = -10;

    int codeNeg26 = -26;

    int codeNeg23 = -23;

    byte codeNeg4 = -4;

    byte codeNeg5 = -5;

    byte codeNeg13 = -13;

    byte codeNeg3 = -3;

    byte codeNeg2 = -2;

    int codeNeg20 = -20;

    int codeNeg21 = -21;

    int codeNeg25 = -25;

    int codeNeg19 = -19;

    byte codeNeg6 = -6;

    int codeNeg28 = -28;

    byte codeNeg14 = -14;

    int codeNeg27 = -27;

    byte codeNeg16 = -16;

    byte codeTwoB = 2;

    byte codeZeroB = 0;

    byte codeOneB = 1;

    byte codeOneC = 1;

    byte codeZeroC = 0;

    byte codeTwoC = 2;

    byte code5 = 5;

    byte code4b = 4;

    byte code3 = 3;

    byte code8 = 8;

    byte code6 = 6;

    byte code7 = 7;

    byte code9 = 9;

    byte code10b = 10;

    byte code11 = 11;
}
