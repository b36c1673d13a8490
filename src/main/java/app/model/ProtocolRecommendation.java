/*
 * Holds one evaluation record, made of ids, type, patient, score, comment, date, an AnswerMap of
 * answers and up to nine photo paths, and turns the stored answers into recommended protocol
 * names. Each recommendation method reads answers by key from the AnswerMap and converts them with
 * Integer.parseInt. It then picks entries out of name arrays the caller passes in, by fixed index,
 * so those arrays must be long enough for the highest index a method uses. getFaceProtocols and
 * getClassicFace2Protocol both call isSublimeRecommended. Each list result passes through
 * removeDuplicates, which keeps first-seen order. The record travels as a Parcelable:
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.LpgApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A mutable holder: each field has a plain setter with no checks. A new instance starts with id 0,
 * null strings and date, and an empty AnswerMap.
 */
public class ProtocolRecommendation implements Parcelable {

    /**
     * The log tag for every Log.i call in the class, taken from the simple class name.
     */
    private final String tag = ProtocolRecommendation.class.getSimpleName();
    private long id;
    /**
     * Read only by toString, where 1 is shown with the body label, 2 with the face label and any
     * other value as "?".
     */
    private int type;
    private long patientId;
    private String patientName;
    /**
     * Set only through setScore or the Parcel constructor. getBestScoredProtocol keeps its own
     * local score and never touches this field.
     */
    private int score;

    private String comment;
    private Date date;
    /**
     * Starts as an empty map, so a new instance has answers to query at once. setAnswers and the
     * Parcel constructor replace it with whatever they are given.
     */
    private AnswerMap answers = new AnswerMap();

    // paths of the photos
    private String photo1;
    private String photo2;
    private String photo3;
    private String photo4;
    /**
     * The five extra paths always follow the four main ones, in getPhotos, writeToParcel and the
     * Parcel constructor alike.
     */
    private String photoExtra1;
    private String photoExtra2;
    private String photoExtra3;
    private String photoExtra4;
    private String photoExtra5;

    /**
     * While true, the face and body cosmetic lists, each zone score and the whole answer map are
     * logged. No setter changes it, so it stays true.
     */
    private Boolean debug = true;

    /**
     * Keeps the first occurrence of each value in input order, with equality tested by contains.
     * For example, ["a","b","a"] gives ["a","b"]. The input list is read, not changed, and a new
     * list is returned.
     */
    private static List<String> removeDuplicates(List<String> list) {
        // Remove duplicates
        List<String> newList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String val = list.get(i);
            if (!newList.contains(val)) {
                newList.add(val);
            }
        }
        return newList;
    }

    /**
     * Returns true when ZONING_FACE_2 or ZONING_FACE_3 converts to a number above 0. A null answer
     * counts as 0, and a non-numeric one is logged and also counts as 0. For example, "x" with "2"
     * gives true, while null with "0" gives false.
     */
    public boolean isSublimeRecommended() {
        // Calcul d'une recommandation eventuelle de soin de sublime
        AnswerMap theAnswers = getAnswers();
        int zoningFace2 = 0;
        String zoningFace2String = theAnswers.getAnswer("ZONING_FACE_2");
        if (zoningFace2String != null) {
            try {
                zoningFace2 = Integer.parseInt(zoningFace2String);
            } catch (Exception e) {
                Log.i(tag, "REGARD Erreur de conversion string vers int :" + zoningFace2String);
            }
        }

        int zoningFace3 = 0;
        String zoningFace3String = theAnswers.getAnswer("ZONING_FACE_3");
        if (zoningFace3String != null) {
            try {
                zoningFace3 = Integer.parseInt(zoningFace3String);
            } catch (Exception e) {
                Log.i(tag, "REGARD Erreur de conversion string vers int :" + zoningFace3String);
            }
        }

        // A negative value counts the same as 0 here: -1 and 0 both give NO.
        if ((zoningFace2 > 0) || (zoningFace3 > 0)) {
            Log.i(tag, "isCosmeticSublimeRecommended: YES");
            return true;
        } else {
            Log.i(tag, "isCosmeticSublimeRecommended: NO");
            return false;
        }

    }


    /**
     * An id of 0 or below means no id has been assigned yet. A fresh instance has 0, so it reports
     * true until setId gives it a positive value.
     */
    public boolean isIdUnset() {
        return id <= 0;
    }

    public boolean hasAnswers() {
        // Reports whether the current map holds any answers; the emptiness is logged before it is
        // returned.
        AnswerMap theAnswers = getAnswers();
        Log.i(tag, "evalAnswers isEmpty:" + theAnswers.isEmpty());
        return !theAnswers.isEmpty();
    }

    /**
     * Stores the given map itself, so later changes made through either reference show up in both.
     */
    public void setAnswers(AnswerMap answers) {
        this.answers = answers;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setPatientId(long patientId) {
        this.patientId = patientId;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public void setPhoto1(String photo1) {
        this.photo1 = photo1;
    }

    public void setPhoto2(String photo2) {
        this.photo2 = photo2;
    }

    public void setPhoto3(String photo3) {
        this.photo3 = photo3;
    }

    public void setPhoto4(String photo4) {
        this.photo4 = photo4;
    }

    public void setPhotoExtra1(String photoExtra1) {
        this.photoExtra1 = photoExtra1;
    }

    public void setPhotoExtra2(String photoExtra2) {
        this.photoExtra2 = photoExtra2;
    }

    public void setPhotoExtra3(String photoExtra3) {
        this.photoExtra3 = photoExtra3;
    }

    public void setPhotoExtra4(String photoExtra4) {
        this.photoExtra4 = photoExtra4;
    }

    public void setPhotoExtra5(String photoExtra5) {
        this.photoExtra5 = photoExtra5;
    }



    public void setScore(int score) {
        this.score = score;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Photo paths. Never null.
     */
    public List<String> getPhotos() {
        // Collects the photos in fixed order, photo1 to photoExtra5, skipping nulls. Duplicates are
        // kept, and an object with no photos set gives an empty list.
        List<String> list = new ArrayList<>();
        if (photo1 != null) {
            list.add(photo1);
        }

        if (photo2 != null) {
            list.add(photo2);
        }

        if (photo3 != null) {
            list.add(photo3);
        }

        if (photo4 != null) {
            list.add(photo4);
        }
        if (photoExtra1 != null) {
            list.add(photoExtra1);
        }
        if (photoExtra2 != null) {
            list.add(photoExtra2);
        }
        if (photoExtra3 != null) {
            list.add(photoExtra3);
        }
        if (photoExtra4 != null) {
            list.add(photoExtra4);
        }
        if (photoExtra5 != null) {
            list.add(photoExtra5);
        }

        return list;
    }

    public AnswerMap getAnswers() {
        return answers;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Reponse a la question ET3_FACE.
     */
    public int getFaceResponse() {
        // ET3_FACE must be present and numeric. A null or non-numeric answer makes
        // Integer.parseInt throw NumberFormatException, and nothing here catches it.
        AnswerMap theAnswers = getAnswers();
        int response = Integer.parseInt(theAnswers.getAnswer("ET3_FACE"));
        Log.i(tag, "Reponse FACE: " + response);
        return response;
    }

    public Date getDate() {
        return date;
    }

    /**
     * ProtocolRecommendation cosmetics: protocols names.
     */
    public List<String> getFaceProtocols(String[] protocolNames) {
        // Builds the list in a fixed order: the EQS_FACE0 rule, then the EQS_FACE1 cases, then the
        // EQS_FACE3 bits, then protocolNames[5] every time, then protocolNames[6] when
        // isSublimeRecommended is true. protocolNames needs at least 7 entries. These conversions
        // are not wrapped in try, so a present but non-numeric answer throws
        // NumberFormatException, while a null answer just skips its block.
        List<String> protocolsRecommendations = new ArrayList<>();
        AnswerMap theAnswers = getAnswers();

        /*
         * 0. Define LIST of protocols to recommendate: depend on concerns and their
         * values...
         */
        int answer;

        // GESTION PROTOCOLE RESPIRE OU MATIFIE
        String eqsFace0Str = theAnswers.getAnswer("EQS_FACE0");
        // A null EQS_FACE0 skips this block, so no protocolNames[3] can come from it.
        if (eqsFace0Str != null) {
            answer = Integer.parseInt(eqsFace0Str);
            // Protocol 3 is added when answer is exactly bit 1 with bits 2, 4 and 8 clear, or whenever
            // bit 8 is set. answer=1 and answer=9 add it, while answer=3 does not.
            if (((answer & (1)) != 0) && ((answer & (2)) == 0) && ((answer & (4)) == 0) && ((answer & (8)) == 0)) {
                protocolsRecommendations.add(protocolNames[3]);
            } else if ((answer & (8)) != 0) {
                protocolsRecommendations.add(protocolNames[3]);
            }
        }

        // GESTION PROTOCOLES REGARD CERNES / DEFAUT NUT / TACHES
        String eqsFace1Str = theAnswers.getAnswer("EQS_FACE1");
        if (eqsFace1Str != null) {
            // At most one case matches, since answer holds a single value: 1 adds [4], 2 adds [2]
            // then [4], 3 adds [0] and 4 adds [1]. Any other value adds nothing.
            answer = Integer.parseInt(eqsFace1Str);
            if (answer == 1) {
                protocolsRecommendations.add(protocolNames[4]);
            }
            if (answer == 2) {
                protocolsRecommendations.add(protocolNames[2]);
                protocolsRecommendations.add(protocolNames[4]);
            }
            if (answer == 3) {
                protocolsRecommendations.add(protocolNames[0]);
            }
            if (answer == 4) {
                protocolsRecommendations.add(protocolNames[1]);
            }
        }

        // EQS_FACE2 is only parsed, no protocol is added for it
        String eqsFace2Str = theAnswers.getAnswer("EQS_FACE2");
        if (eqsFace2Str != null) {
            answer = Integer.parseInt(eqsFace2Str);
        }

        // GESTION DU FLASH LEVRES
        String eqsFace3Str = theAnswers.getAnswer("EQS_FACE3"); // LEVRES
        if (eqsFace3Str != null) {
            // Each bit is tested on its own, so several can add entries. answer=9 (bits 1 and 8)
            // adds protocolNames[4] twice, and the final removeDuplicates keeps one. Bit 2 adds
            // nothing.
            answer = Integer.parseInt(eqsFace3Str);
            if ((answer & 1) != 0) {
                protocolsRecommendations.add(protocolNames[4]);
            }
            if ((answer & 4) != 0) {
                protocolsRecommendations.add(protocolNames[3]);
            }
            if ((answer & 8) != 0) {
                protocolsRecommendations.add(protocolNames[4]);
            }
        }

        // ****************************************************
        // 3. SOIN DE BASE
        // ****************************************************
        protocolsRecommendations.add(protocolNames[5]);

        /* calcul du protocole cosmetic sublime */
        boolean sublimeRecommended = isSublimeRecommended();
        // Sublime is tested after the base entry, so when both appear, protocolNames[5] comes
        // before protocolNames[6] in the result.
        if (sublimeRecommended) {
            protocolsRecommendations.add(protocolNames[6]); // SUBLIME REGARD / SUBLIME LEVRES
        }

        // ON DEDOUBLONNE LES PROTOCOLES
        if (debug) {
            Log.i(tag, "Liste dedoublonnee (face cosmetics):");
            // This deduplicated copy is used only for logging. The list is not changed between
            // here and the return, so the log shows exactly what is returned.
            List<String> newList = removeDuplicates(protocolsRecommendations);
            for (String protocol : newList) {
                Log.i(tag, protocol);
            }
        }

        return removeDuplicates(protocolsRecommendations);
    }

    /**
     * ProtocolRecommendation cosmetic: protocols names.
     */
    public List<String> getExtraProtocols(String[] protocolNames, String[] keysBody, String bodyCosmetic1,
                                          String bodyCosmetic2) {
        // Compares each of the two strings, ignoring case, with keysBody[1] and keysBody[3]; any
        // match adds protocolNames[2]. After removeDuplicates the result is either empty or a
        // single entry. Both bodyCosmetic strings must be non-null, because equalsIgnoreCase is
        // called on them.
        List<String> protocolsRecommendations = new ArrayList<>();

        // GESTION PROTOCOLE COSMETIC EXTRA SIMPLE (VELLUS OU POILS INCARNES
        if (bodyCosmetic1.equalsIgnoreCase(keysBody[1]) || (bodyCosmetic1.equalsIgnoreCase(keysBody[3]))) {
            protocolsRecommendations.add(protocolNames[2]); // Gommage
        }

        // GESTION PROTOCOLE COSMETIC EXTRA SIMPLE (VELLUS OU POILS INCARNES
        if (bodyCosmetic2.equalsIgnoreCase(keysBody[1]) || (bodyCosmetic2.equalsIgnoreCase(keysBody[3]))) {
            protocolsRecommendations.add(protocolNames[2]); // Gommage
        }

        // ON DEDOUBLONNE LES PROTOCOLES
        return removeDuplicates(protocolsRecommendations);
    }

    public long getPatientId() {
        return patientId;
    }

    public String getPhoto1() {
        return photo1;
    }

    public String getPhoto2() {
        return photo2;
    }

    public String getPhoto3() {
        return photo3;
    }

    public String getPhoto4() {
        return photo4;
    }

    public String getPhotoExtra1() {
        return photoExtra1;
    }

    public String getPhotoExtra2() {
        return photoExtra2;
    }

    public String getPhotoExtra3() {
        return photoExtra3;
    }

    public String getPhotoExtra4() {
        return photoExtra4;
    }

    public String getPhotoExtra5() {
        return photoExtra5;
    }

    /**
     * Determine le protocole caracteristique selon forme corporelle
     */
    public String getBodyClassicProtocol(String[] bodyNames) {
        // Maps ET3_BODY 1 to bodyNames[0], 2 to bodyNames[2] and 3 to bodyNames[3], so
        // bodyNames[1] is never returned here. A null answer counts as 0 and, like any other value
        // outside 1 to 3, gives "" after a log line. A non-numeric answer throws
        // NumberFormatException.
        AnswerMap theAnswers = getAnswers();
        String bodyResponseStr = theAnswers.getAnswer("ET3_BODY");
        int bodyResponse = 0;
        if (bodyResponseStr != null) {
            bodyResponse = Integer.parseInt(bodyResponseStr);
        }
        if (bodyResponse == 1) return bodyNames[0];
        if (bodyResponse == 2) return bodyNames[2];
        if (bodyResponse == 3) return bodyNames[3];
        Log
                .i(tag, "Impossible de determiner le procole classique pour ce morphotype");
        return "";
    }

    /**
     * Body Cosmetic protocol determination
     */
    public List<String> getBodyCosmeticProtocols(String[] bodyNames, String[] keysBody, String bodyCosmetic1,
                                                 String bodyCosmetic2) {
        // Every rule is tested on its own, in the order written, and entries are appended. For
        // example, bodyCosmetic1 = keysBody[3] with bodyCosmetic2 = keysBody[1] appends [0], [3],
        // [0], [3], which removeDuplicates reduces to [bodyNames[0], bodyNames[3]]. keysBody needs
        // 8 entries and bodyNames 4, and both bodyCosmetic strings must be non-null.
        List<String> protocolsRecommendations = new ArrayList<>();

        // GESTION PROTOCOLE AFFINANT (QUESTION BODYBIS_COSMETIC1)
        if (bodyCosmetic1.equalsIgnoreCase(keysBody[0])) {
            protocolsRecommendations.add(bodyNames[0]); // Minceur
        }

        // GESTION PROTOCOLE DETOX SI VIEILLISSEMENT CUTANE
        if (bodyCosmetic1.equalsIgnoreCase(keysBody[2])) {
            protocolsRecommendations.add(bodyNames[3]); // Detox
        }

        // GESTION PROTOCOLE AFFINANT SI COSMETIC COMPLEXE
        if (bodyCosmetic1.equalsIgnoreCase(keysBody[3])) {
            protocolsRecommendations.add(bodyNames[0]); // Minceur
            protocolsRecommendations.add(bodyNames[3]); // Detox
        }

        // 2ND QUESTION: GESTION PROTOCOLE DETOX OU INTENSIF SI VERGETURES OU
        // CELLULITE
        if (bodyCosmetic2.equalsIgnoreCase(keysBody[1])) {
            protocolsRecommendations.add(bodyNames[0]); // Minceur
            protocolsRecommendations.add(bodyNames[3]); // Detox
        }

        // GESTION PROTOCOLE DETOX SI COUPEROSE
        if (bodyCosmetic2.equalsIgnoreCase(keysBody[5])) {
            protocolsRecommendations.add(bodyNames[3]); // Detox
        }

        // GESTION PROTOCOLE INTENSIF SI CICATRICE
        if (bodyCosmetic2.equalsIgnoreCase(keysBody[6])) {
            protocolsRecommendations.add(bodyNames[1]); // Intensif
        }

        // GESTION PROTOCOLE INTENSIF SI PETRIFIE (FIBROSES)
        if (bodyCosmetic2.equalsIgnoreCase(keysBody[7])) {
            protocolsRecommendations.add(bodyNames[1]);
        }

        // SI LA PEAU est "LACHE"
        if (bodyCosmetic2.equalsIgnoreCase(keysBody[4])) {
            // keysBody[4] in the second answer is the only rule that adds bodyNames[2].
            protocolsRecommendations.add(bodyNames[2]);
        }

        // ON DEDOUBLONNE LES PROTOCOLES en copiant dans une nouvelle liste
        if (debug) {
            Log.i(tag, "Liste dedoublonnee (body cosmetic):");
            List<String> newList = removeDuplicates(protocolsRecommendations);
            for (String protocol : newList) {
                Log.i(tag, protocol);
            }
        }

        return removeDuplicates(protocolsRecommendations);
    }

    /**
     * ProtocolRecommendation cosmetic: protocole au meilleur score selon le zoning.
     */
    public String getBestScoredProtocol(String[] protocolDescs) {
        // Reads nine zone answers, counting a null as 0; a non-numeric answer throws
        // NumberFormatException. It then computes five fractions, each being the matching zones
        // over the zones tested for that group, and returns the description paired with the
        // highest one.
        AnswerMap answerMap = getAnswers();

        int zone1, zone2, zone3, zone4, zone5, zone6, zone7, zone8, zone9;
        String zone1Str = answerMap.getAnswer("ZONING_WOMAN_1");
        if (zone1Str != null) {
            zone1 = Integer.parseInt(zone1Str);
        } else {
            zone1 = 0;
        }

        String zone2Str = answerMap.getAnswer("ZONING_WOMAN_2");
        if (zone2Str != null) {
            zone2 = Integer.parseInt(zone2Str);
        } else {
            zone2 = 0;
        }

        String zone3Str = answerMap.getAnswer("ZONING_WOMAN_3");
        if (zone3Str != null) {
            zone3 = Integer.parseInt(zone3Str);
        } else {
            zone3 = 0;
        }

        String zone4Str = answerMap.getAnswer("ZONING_WOMAN_4");
        if (zone4Str != null) {
            zone4 = Integer.parseInt(zone4Str);
        } else {
            zone4 = 0;
        }

        String zone5Str = answerMap.getAnswer("ZONING_WOMAN_5");
        if (zone5Str != null) {
            zone5 = Integer.parseInt(zone5Str);
        } else {
            zone5 = 0;
        }

        String zone6Str = answerMap.getAnswer("ZONING_WOMAN_6");
        if (zone6Str != null) {
            zone6 = Integer.parseInt(zone6Str);
        } else {
            zone6 = 0;
        }

        String zone7Str = answerMap.getAnswer("ZONING_WOMAN_7");
        if (zone7Str != null) {
            zone7 = Integer.parseInt(zone7Str);
        } else {
            zone7 = 0;
        }

        String zone8Str = answerMap.getAnswer("ZONING_WOMAN_8");
        if (zone8Str != null) {
            zone8 = Integer.parseInt(zone8Str);
        } else {
            zone8 = 0;
        }

        String zone9Str = answerMap.getAnswer("ZONING_WOMAN_9");
        if (zone9Str != null) {
            zone9 = Integer.parseInt(zone9Str);
        } else {
            zone9 = 0;
        }

        // maxScore starts at 0 and the comparison is strict, so a group with no match can never be
        // chosen.
        float maxScore = 0;
        String maxProtocol = "";
        float score;
        int matches;
        float[] scores = new float[5];
        String[] scoreProtocols = new String[5];

        // VALEUR 0
        matches = 0;
        if (zone3 == 2) {
            matches++;
        }
        if (zone4 == 2) {
            matches++;
        }

        // The cast makes this a float division. Without it, 1/2 would be the integer 0. With
        // zone3=2 and zone4=0, the score is 1/2 = 0.5.
        score = (float) matches / 2;
        if (debug) {
            Log.i(tag, "Score SHORTY (stock graisseux): " + (zone3 == 2 ? 1 : 0) + " " + (zone4 == 2 ? 1 : 0)
                    + " sur un total de 2 = " + score);
        }
        scores[0] = score;
        // scores and scoreProtocols are parallel arrays: index i in one pairs with index i in the
        // other. protocolDescs needs at least 8 entries, because indices 1, 4, 5, 6 and 7 are
        // read.
        scoreProtocols[0] = protocolDescs[1]; // INTENSIF

        // VALEUR 1
        matches = 0;
        if (zone1 == 3) {
            matches++;
        }
        if (zone2 == 3) {
            matches++;
        }
        if (zone3 == 3) {
            matches++;
        }
        if (zone4 == 3) {
            matches++;
        }
        if (zone5 == 3) {
            matches++;
        }
        if (zone6 == 3) {
            matches++;
        }
        if (zone7 == 3) {
            matches++;
        }
        if (zone8 == 3) {
            matches++;
        }
        if (zone9 == 3) {
            matches++;
        }
        // This group divides by 9, so one matching zone gives about 0.111. That is below a single
        // match in a five-zone group (0.2) or in the two-zone group (0.5).
        score = (float) matches / 9;
        if (debug) {
            Log.i(tag, "Score FERMETE GAINANT (relach): " + (zone1 == 3 ? 1 : 0) + " " + (zone2 == 3 ? 1 : 0) + " "
                    + (zone3 == 3 ? 1 : 0) + " " + (zone4 == 3 ? 1 : 0) + " " + (zone5 == 3 ? 1 : 0) + " "
                    + (zone6 == 3 ? 1 : 0) + " " + (zone7 == 3 ? 1 : 0) + " " + (zone8 == 3 ? 1 : 0) + " "
                    + (zone9 == 3 ? 1 : 0) + " sur un total de 9 = " + score);
        }
        scores[1] = score;
        scoreProtocols[1] = protocolDescs[4];

        // VALEUR 2
        matches = 0;
        // A zone counts once whether it is 4 or 5. For example, zone5=4, zone6=5 and the other zones 0
        // give 2/5 = 0.4.
        if ((zone5 == 4) || (zone5 == 5)) {
            matches++;
        }
        if ((zone6 == 4) || (zone6 == 5)) {
            matches++;
        }
        if ((zone7 == 4) || (zone7 == 5)) {
            matches++;
        }
        if ((zone8 == 4) || (zone8 == 5)) {
            matches++;
        }
        if ((zone9 == 4) || (zone9 == 5)) {
            matches++;
        }
        score = (float) matches / 5;
        if (debug) {
            Log.i(tag, "Score CELLU LISSANT (fib ou adip): " + ((zone5 == 4) || (zone5 == 5) ? 1 : 0) + " "
                    + ((zone6 == 4) || (zone6 == 5) ? 1 : 0) + " " + ((zone7 == 4) || (zone7 == 5) ? 1 : 0) + " "
                    + ((zone8 == 4) || (zone8 == 5) ? 1 : 0) + " " + ((zone9 == 4) || (zone9 == 5) ? 1 : 0)
                    + " sur un total de 5 = " + score);
        }
        scores[2] = score;
        scoreProtocols[2] = protocolDescs[5];

        // VALEUR 3
        matches = 0;
        // Unlike the previous group, only the exact value 6 counts here, over the same five zones.
        if (zone5 == 6) {
            matches++;
        }
        if (zone6 == 6) {
            matches++;
        }
        if (zone7 == 6) {
            matches++;
        }
        if (zone8 == 6) {
            matches++;
        }
        if (zone9 == 6) {
            matches++;
        }
        score = (float) matches / 5;
        if (debug) {
            Log.i(tag, "Score CELLU DRAINANT (aqueuse): " + (zone5 == 6 ? 1 : 0) + " " + (zone6 == 6 ? 1 : 0) + " "
                    + (zone7 == 6 ? 1 : 0) + " " + (zone8 == 6 ? 1 : 0) + " " + (zone9 == 6 ? 1 : 0)
                    + " sur un total de 5 = " + score);
        }
        scores[3] = score;
        scoreProtocols[3] = protocolDescs[6];

        // VALEUR 4
        matches = 0;
        if (zone5 == 7) {
            matches++;
        }
        if (zone6 == 7) {
            matches++;
        }
        if (zone7 == 7) {
            matches++;
        }
        if (zone8 == 7) {
            matches++;
        }
        if (zone9 == 7) {
            matches++;
        }
        // Zones 1 to 4 play no part in this group or the two before it; only zones 5 to 9 are
        // tested.
        score = (float) matches / 5;
        if (debug) {
            Log.i(tag, "Score ENDERMO DRAINANT (ret eau): " + (zone5 == 7 ? 1 : 0) + " " + (zone6 == 7 ? 1 : 0) + " "
                    + (zone7 == 7 ? 1 : 0) + " " + (zone8 == 7 ? 1 : 0) + " " + (zone9 == 7 ? 1 : 0)
                    + " sur un total de 5 = " + score);
        }
        scores[4] = score;
        scoreProtocols[4] = protocolDescs[7];

        // Uses a strict greater-than test, so on a tie the earlier index wins: scores[0] beats
        // scores[1] when both are 0.5. If every score is 0, maxProtocol stays "" and that is
        // what the method returns.
        for (int i = 0; i < 5; i++) {
            if (scores[i] > maxScore) {
                maxScore = scores[i];
                maxProtocol = scoreProtocols[i];
            }
            if (debug) {
                Log.i(tag, "ScoreMax: " + maxScore + " - Score: " + scores[i] + " pour protocole "
                        + scoreProtocols[i]);
            }
        }

        return maxProtocol;
    }

    /**
     * ProtocolRecommendation cosmetic: protocol name.
     */
    public String getClassicFace1Protocol(String[] protocolDescs, int gender, AnswerMap answerMap) {
        Log.i(tag, "getProtocolClassicFace1_v13");
        AnswerMap theAnswers = getAnswers();
        List<String> protocolsRecommendationsFace1 = new ArrayList<>();

        int eqsFace0 = 0, eqsFace1 = 0;
        // Both EQS_FACE0 and EQS_FACE1 are converted before any rule runs. If either is null or
        // non-numeric, the catch logs the error and the list stays empty, so the method returns
        // "".
        try {

            // 0. question Imperfections concern 0
            Log.i(tag, "Analyse questions complementaires");
            String eqsFace0Str = theAnswers.getAnswer("EQS_FACE0");
            eqsFace0 = Integer.parseInt(eqsFace0Str);

            // 0. question Imperfections concern 1
            String eqsFace1Str = theAnswers.getAnswer("EQS_FACE1");
            eqsFace1 = Integer.parseInt(eqsFace1Str);

            Log.i(tag, "Answers : a0=" + eqsFace0 + "/a1=" + eqsFace1);
            // With eqsFace1=1, bit 2 of eqsFace0 chooses between detox and eclat: eqsFace0=2 gives protocolDescs[3]
            // and eqsFace0=1 gives protocolDescs[4]. eqsFace1 holds a single value, so at most one protocol is
            // added and get(0) returns it.
            if (eqsFace1 == 1) {
                if ((eqsFace0 & (2)) != 0) {
                    Log.i(tag, "AJOUT DETOX");
                    protocolsRecommendationsFace1.add(protocolDescs[3]);
                } else {
                    Log.i(tag, "AJOUT ECLAT");
                    protocolsRecommendationsFace1.add(protocolDescs[4]);
                }
            }
            // The cases from 2 to 5 each add one fixed description. Any other EQS_FACE1 value,
            // such as 0 or 6, adds nothing and leads to "".
            if (eqsFace1 == 2) {
                Log.i(tag, "AJOUT REPULPANT");
                protocolsRecommendationsFace1.add(protocolDescs[2]);
            }
            if (eqsFace1 == 3) {
                Log.i(tag, "AJOUT FERMETE");
                protocolsRecommendationsFace1.add(protocolDescs[1]);
            }
            if (eqsFace1 == 4) {
                Log.i(tag, "AJOUT AFFINANT");
                protocolsRecommendationsFace1.add(protocolDescs[0]);
            }
            if (eqsFace1 == 5) {
                Log.i(tag, "AJOUT REGARD");
                protocolsRecommendationsFace1.add(protocolDescs[6]);
            }
        } catch (Exception e) {
            Log.i(tag, "Erreur de conversion string vers int");
        }
        Log.i(tag, "Liste de tous les protocoles Face1 recommandes:");
        for (String protocol : protocolsRecommendationsFace1) {
            Log.i(tag, protocol);
        }
        // An empty list means no rule matched or a conversion failed; the caller receives ""
        // rather than null.
        if (protocolsRecommendationsFace1.size() == 0) {
            return "";
        } else {
            return protocolsRecommendationsFace1.get(0);
        }
    }

    // ///////////////
    // Object Methods

    @Override
    public String toString() {
        // Needs LpgApp.getAppContext to give a usable Context, since the type labels come from
        // string resources. The date is shown as two-digit day, month and year, then hour and
        // minute, or as "?" when null. A null patientName is printed as "null" by String.format.
        Context context = LpgApp.getAppContext();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy - HH:mm", Locale.FRENCH);
        String bodyLabel = context.getString(R.string.eval_body);
        String faceLabel = context.getString(R.string.eval_face);

        String typeStr;
        if (type == 1) {
            typeStr = bodyLabel;
        } else if (type == 2) {
            typeStr = faceLabel;
        } else {
            typeStr = "?";
        }

        String dateStr = date != null ? df.format(date) : "?";

        return String.format("%s (%s) %s", patientName, typeStr, dateStr);
    }

    /**
     * ProtocolRecommendation cosmetic: protocol name (renovateur, sublime ou decollete).
     */
    public String getClassicFace2Protocol(String[] protocolDescs, int gender, AnswerMap answerMap) {

        Log.i(tag, "getProtocolClassicFace2_v13");
        // The candidates are added in the order renovateur, sublime, decollete, and only get(0) is
        // returned. Renovateur therefore wins over sublime, and decollete is reached only when
        // neither was added.
        AnswerMap theAnswers = getAnswers();
        List<String> protocolsRecommendationsFace2 = new ArrayList<>();
        int eqsFace0;
        try {

            // 0. question Imperfections concern 0
            String eqsFace0Str = theAnswers.getAnswer("EQS_FACE0");
            // If EQS_FACE0 is null or non-numeric, the catch skips only the renovateur rule;
            // sublime and decollete are still evaluated afterwards.
            eqsFace0 = Integer.parseInt(eqsFace0Str);
            Log.i(tag, "Answers : a0=" + eqsFace0);
            // Renovateur is added when bit 2 or bit 4 is set, or when bit 1 is set together with
            // bit 8. eqsFace0=1 adds nothing. eqsFace0=8 adds nothing, because bits 1, 2 and 4 are clear. eqsFace0=9
            // and eqsFace0=2 both add it.
            if (((eqsFace0 & 1) == 0) && ((eqsFace0 & 2) == 0) && ((eqsFace0 & 4) == 0)) { // PAS de respire ni matifie ni detox
                // n'ajoute pas le protocole renovateur
            } else if (((eqsFace0 & 1) != 0) && ((eqsFace0 & 2) == 0) && ((eqsFace0 & 4) == 0) && ((eqsFace0 & 8) == 0)) {
                // ON EXCLUT RENOVATEUR S'IL NE RESTE QUE RESPIRE
            } else {
                Log.i(tag, "AJOUT RENOVATEUR");
                protocolsRecommendationsFace2.add(protocolDescs[5]);
            }

        } catch (Exception e) {
            Log.i(tag, "Erreur de conversion string vers int");
        }

        /* AJOUT SUBLIME */
        boolean sublimeRecommended = isSublimeRecommended();
        if (sublimeRecommended) {
            Log.i(tag, "AJOUT SUBLIME REGARD et LEVRES");
            protocolsRecommendationsFace2.add(protocolDescs[6]);
        }


        /* AJOUT DECOLETTE */
        if (gender == 1) {
            // Runs only for gender 1. A ZONING_FACE_8 value above 1 adds protocolDescs[7] only
            // while the list is still empty. For example, 2 with an empty list gives decollete,
            // while 1 adds nothing. A non-numeric value is logged and skipped.
            String zoningFace8Str = theAnswers.getAnswer("ZONING_FACE_8");
            Log.i(tag, "Traitement du zoning FEMME pour le decollete : " + zoningFace8Str);
            if (zoningFace8Str != null) {
                try {
                    int zoningFace8 = Integer.parseInt(zoningFace8Str);
                    Log.i(tag, "Traitement du zoning FEMME pour le decollete (int) : " + zoningFace8);
                    if (zoningFace8 > 1) {
                        if (protocolsRecommendationsFace2.size() == 0) {
                            Log.i(tag, "AJOUT DECOLETTE CAR AUCUN AUTRE PROTOCOLE N'EST CHOISI");
                            protocolsRecommendationsFace2.add(protocolDescs[7]); // Decollete
                        } else {   // les protocoles deja choisis sont prioritaires
                            Log.i(tag, "ON DEVRAIT AJOUTER DECOLETTE MAIS LE PROTOCOLE RENOVATEUR EST PRIORITAIRE DONC PAS DE DECOLETTE");
                        }
                    }
                } catch (Exception e) {
                    Log.i(tag, "DECOLLETTE Erreur de conversion string vers int");
                }
            }
        }


        Log.i(tag, "Liste de tous les protocoles Face2 recommandes:");
        for (String protocol : protocolsRecommendationsFace2) {
            Log.i(tag, protocol);
        }

        // Returns the highest-priority candidate, which is the first added, or "" when none was
        // added.
        if (protocolsRecommendationsFace2.size() == 0) {
            return "";
        } else {
            return protocolsRecommendationsFace2.get(0);
        }
    }


    public String getPriorityProtocol(String[] protocolDescs, int item, int zone, int level) {
        // Picks an answer key by zone and level and turns its value into an index into
        // protocolDescs. zone 1 reads the BODY keys and zone 2 the FACE keys. level 1 reads the
        // key ending in 1, and any other level reads the key ending in 2. Items 0 and 1 follow the
        // same key choice.
        AnswerMap answerMap = getAnswers();
        String pref = null;
        if (debug) {
            answerMap.logAll();
        }

        if (item == 0) { // glob
            if (zone == 1) { // body
                if (level == 1) {
                    pref = answerMap.getAnswer("PRIORITY_BODY1");
                } else {
                    pref = answerMap.getAnswer("PRIORITY_BODY2");
                }
                if (pref != null) {
                    // The stored value is 1-based: "1" returns protocolDescs[0] and "3" returns
                    // protocolDescs[2]. "0" or a value past the array length throws
                    // ArrayIndexOutOfBoundsException, and a non-numeric value throws
                    // NumberFormatException.
                    return protocolDescs[Integer.parseInt(pref) - 1];
                }
            }

            if (zone == 2) { // face
                if (level == 1) {
                    pref = answerMap.getAnswer("PRIORITY_FACE1");
                } else {
                    pref = answerMap.getAnswer("PRIORITY_FACE2");
                }
                if (pref != null) {
                    return protocolDescs[Integer.parseInt(pref) - 1];
                }

            }
        }

        if (item == 1) { // cos
            if (zone == 1) { // body
                if (level == 1) {
                    pref = answerMap.getAnswer("PRIORITY_BODY1");
                } else {
                    pref = answerMap.getAnswer("PRIORITY_BODY2");
                }
                if (pref != null) {
                    return protocolDescs[Integer.parseInt(pref) - 1];
                }
            }

            if (zone == 2) { // face
                if (level == 1) {
                    pref = answerMap.getAnswer("PRIORITY_FACE1");
                } else {
                    pref = answerMap.getAnswer("PRIORITY_FACE2");
                }
                if (pref != null) {
                    return protocolDescs[Integer.parseInt(pref) - 1];
                }

            }

        }


        // Reached when item is not 0 or 1, when zone is not 1 or 2, or when the chosen key has a
        // null answer.
        return "";
    }

    public int getScore() {
        return score;
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here must match the read order in the Parcel constructor field by field.
        // Adding, removing or reordering a field in only one of the two would shift every later
        // value.
        parcel.writeLong(id);
        parcel.writeInt(type);
        parcel.writeLong(patientId);
        parcel.writeString(patientName);
        parcel.writeInt(score);
        parcel.writeString(comment);
        parcel.writeString(photo1);
        parcel.writeString(photo2);
        parcel.writeString(photo3);
        parcel.writeString(photo4);
        parcel.writeString(photoExtra1);
        parcel.writeString(photoExtra2);
        parcel.writeString(photoExtra3);
        parcel.writeString(photoExtra4);
        parcel.writeString(photoExtra5);
        // The date travels as milliseconds, with -1 standing for a null date.
        parcel.writeLong(date != null ? date.getTime() : -1);
        // The answer map is written as a nested Parcelable, and the constructor reads it back with
        // AnswerMap's class loader.
        parcel.writeParcelable(answers, 0);
    }

    /**
     * Android uses this CREATOR to rebuild instances and arrays from a Parcel; the field name
     * CREATOR is required by the Parcelable contract.
     */
    public static final Creator<ProtocolRecommendation> CREATOR = new Creator<ProtocolRecommendation>() {

        @Override
        public ProtocolRecommendation[] newArray(int size) {
            return new ProtocolRecommendation[size];
        }

        @Override
        public ProtocolRecommendation createFromParcel(Parcel parcel) {
            return new ProtocolRecommendation(parcel);
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    public ProtocolRecommendation(Parcel parcel) {
        id = parcel.readLong();
        type = parcel.readInt();
        patientId = parcel.readLong();
        patientName = parcel.readString();
        score = parcel.readInt();
        comment = parcel.readString();
        photo1 = parcel.readString();
        photo2 = parcel.readString();
        photo3 = parcel.readString();
        photo4 = parcel.readString();
        photoExtra1 = parcel.readString();
        photoExtra2 = parcel.readString();
        photoExtra3 = parcel.readString();
        photoExtra4 = parcel.readString();
        photoExtra5 = parcel.readString();
        long dateMillis = parcel.readLong();
        // The > 0 test turns the -1 written for a null date back into null; any other value not
        // above 0 also reads back as null.
        date = dateMillis > 0 ? new Date(dateMillis) : null;
        answers = (AnswerMap) parcel.readParcelable(AnswerMap.class.getClassLoader());
    }

    /**
     * Leaves every field at its default, with answers as a fresh empty AnswerMap, for callers that
     * fill the record through setters.
     */
    public ProtocolRecommendation() {
        // Empty
    }

}
