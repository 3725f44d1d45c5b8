/*
 * Re-exports the paper-size codes of PrintDriverSettings as interface constants, so an
 * implementing class can use the short names without qualification. Interface fields are
 * implicitly public, static and final, so each name here takes the value of its
 * PrintDriverSettings namesake. No value is defined here; every one is read from
 * PrintDriverSettings, and the names match one to one.
 */
package app.printing;

public interface PrinterPaperSizes {
    /**
     * Each field is typed short, so its source constant must be assignable to short. A new size is
     * added by declaring it in PrintDriverSettings and mirroring it here under the same name.
     */
    short kPaper10x14 = PrintDriverSettings.kPaper10x14;
    short kPaper11x17 = PrintDriverSettings.kPaper11x17;
    short kPaperA3 = PrintDriverSettings.kPaperA3;
    short kPaperA4 = PrintDriverSettings.kPaperA4;
    short kPaperA4Small = PrintDriverSettings.kPaperA4Small;
    short kPaperA5 = PrintDriverSettings.kPaperA5;
    short kPaperB4 = PrintDriverSettings.kPaperB4;
    short kPaperB5 = PrintDriverSettings.kPaperB5;
    short kPaperCSheet = PrintDriverSettings.kPaperCSheet;
    short kPaperDSheet = PrintDriverSettings.kPaperDSheet;
    short kPaperEnv9 = PrintDriverSettings.kPaperEnv9;
    short kPaperEnv10 = PrintDriverSettings.kPaperEnv10;
    short kPaperEnv11 = PrintDriverSettings.kPaperEnv11;
    short kPaperEnv12 = PrintDriverSettings.kPaperEnv12;
    short kPaperEnv14 = PrintDriverSettings.kPaperEnv14;
    short kPaperEnvC5 = PrintDriverSettings.kPaperEnvC5;
    short kPaperEnvC3 = PrintDriverSettings.kPaperEnvC3;
    short kPaperEnvC4 = PrintDriverSettings.kPaperEnvC4;
    short kPaperEnvC6 = PrintDriverSettings.kPaperEnvC6;
    short kPaperEnvC65 = PrintDriverSettings.kPaperEnvC65;
    short kPaperEnvB4 = PrintDriverSettings.kPaperEnvB4;
    short kPaperEnvB5 = PrintDriverSettings.kPaperEnvB5;
    short kPaperEnvB6 = PrintDriverSettings.kPaperEnvB6;
    short kPaperEnvDL = PrintDriverSettings.kPaperEnvDL;
    short kPaperEnvItaly = PrintDriverSettings.kPaperEnvItaly;
    short kPaperESheet = PrintDriverSettings.kPaperESheet;
    short kPaperEnvMonarch = PrintDriverSettings.kPaperEnvMonarch;
    short kPaperEnvPersonal = PrintDriverSettings.kPaperEnvPersonal;
    short kPaperExecutive = PrintDriverSettings.kPaperExecutive;
    short kPaperFanfoldLglGerman = PrintDriverSettings.kPaperFanfoldLglGerman;
    short kPaperFanfoldStdGerman = PrintDriverSettings.kPaperFanfoldStdGerman;
    short kPaperFanfoldUS = PrintDriverSettings.kPaperFanfoldUS;
    short kPaperFolio = PrintDriverSettings.kPaperFolio;
    short kPaperLedger = PrintDriverSettings.kPaperLedger;
    short kPaperLegal = PrintDriverSettings.kPaperLegal;
    short kPaperLetter = PrintDriverSettings.kPaperLetter;
    short kPaperNote = PrintDriverSettings.kPaperNote;
    short kPaperLetterSmall = PrintDriverSettings.kPaperLetterSmall;
    short kPaperQuarto = PrintDriverSettings.kPaperQuarto;
    short kPaperStatement = PrintDriverSettings.kPaperStatement;
    short kPaperTabloid = PrintDriverSettings.kPaperTabloid;
}
