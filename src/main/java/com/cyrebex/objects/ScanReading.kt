/*
 * Maps each short reading key, such as "FT" or "CO2", to a list of alternative labels or codes
 * that can stand for that reading. The label lists live in the companion object, so every instance
 * shares the same list objects. The first constructor call fills them once under a lock, and each
 * constructor call then builds its own map from key to those shared lists. Callers create an
 * instance and call getNamesForReading with a key. They get back the shared list itself, or null
 * when the key is not mapped.
 */
package com.cyrebex.objects

class ScanReading {
    companion object {
        /**
         * These strings are the lookup keys, and the exact text a caller passes to
         * getNamesForReading.
         */
        private val rookgastemperatuur = "FT"
        private val omgevingstemperatuur = "AT"
        private val temperatuurVerbrandingsLucht = "TVL"
        private val pompDruk = "PD"
        private val nettotemperatuur = "Nett"
        private val koolstofdioxide = "CO2"
        private val druk_schoorsteen = "Draught"
        private val zuurstof = "O2"
        private val rendement_onderwaarde = "Effn"
        private val rendement_bovenwaarde = "etaHS"

        private val koolstofmonoxide = "COd"

        private val gasblok = "Pdyn"
        private val gasdruk_teller = "Pstat"

        private val branderbed = "p3"
        private val keteltemperatuur = "HCT"
        private val rookindex = "Roet"

        private val device = "c20"

        /**
         * There is one label list per key. Because the lists sit in the companion, all instances
         * hand out the same objects, so adding to one list changes it for every instance.
         */
        private val ft_array = ArrayList<String>()
        private val at_array = ArrayList<String>()
        private val tvl_array = ArrayList<String>()
        private val pd_array = ArrayList<String>()
        private val nett_array = ArrayList<String>()
        private val co2_array = ArrayList<String>()
        private val draught_array = ArrayList<String>()
        private val o2_array = ArrayList<String>()
        private val effn_array = ArrayList<String>()
        private val etahs_array = ArrayList<String>()

        private val cod_array = ArrayList<String>()

        private val pdyn_array = ArrayList<String>()
        private val pstat_array = ArrayList<String>()

        private val p3_array = ArrayList<String>()
        private val hct_array = ArrayList<String>()
        private val roet_array = ArrayList<String>()

        private val device_array = ArrayList<String>()

        /**
         * Read and set only inside the synchronized block, so the lists are filled exactly once
         * per process.
         */
        private var filled = false

    }

    /**
     * Each instance has its own map, but its values are the shared companion lists, not copies.
     */
    val nameMapping = hashMapOf<String, ArrayList<String>>()

    /**
     * The first construction fills the shared lists once; later instances reuse them as they are.
     */
    init {
        // Locking on Companion stops two threads that construct at the same time from both seeing
        // filled as false and adding every label twice.
        synchronized(Companion) {
        if (!filled) {
        ft_array.add("FT")
        ft_array.add("T_Flue")
        ft_array.add("5")

        at_array.add("AT")
        at_array.add("T_Air")

        tvl_array.add("7")

        pd_array.add("12")

        nett_array.add("Nett")
        nett_array.add("Netto")
        nett_array.add("NettoT")

        // This entry goes into nett_array as well, so the "Nett" key resolves to four entries:
        // Nett, Netto, NettoT and 9.
        nett_array.add("9")
        co2_array.add("CO2")
        co2_array.add("CO₂")
        co2_array.add("36")

        draught_array.add("Draught")
        draught_array.add("P_Draft")

        o2_array.add("O₂")
        o2_array.add("O2")
        o2_array.add("26")

        effn_array.add("Effn")
        effn_array.add("Efficiency")
        effn_array.add("62")

        etahs_array.add("η Hs")
        etahs_array.add("etaHS")
        etahs_array.add("205")

        cod_array.add("COd")
        cod_array.add("CO_DIL")
        cod_array.add("29")

        pdyn_array.add("Pdyn")
        pdyn_array.add("PDyn")

        pstat_array.add("Pstat")
        pstat_array.add("PStat")

        // The "p3" key resolves to this single label.
        p3_array.add("Pburn")

        hct_array.add("HCT")
        hct_array.add("T_Boiler")
        hct_array.add("81")

        roet_array.add("Roetgetal ø")
        roet_array.add("Smoke ⌀")
        roet_array.add("SootAvg")

        device_array.add("240")
            filled = true
        }
        }

        // This runs on every construction, outside the lock, and puts 17 keys. Any of those keys
        // therefore returns a non-null list, even the single-entry ones such as "TVL" or "c20".
        nameMapping[rookgastemperatuur] = ft_array
        nameMapping[omgevingstemperatuur] = at_array
        nameMapping[temperatuurVerbrandingsLucht] = tvl_array
        nameMapping[pompDruk] = pd_array
        nameMapping[nettotemperatuur] = nett_array
        nameMapping[koolstofdioxide] = co2_array
        nameMapping[druk_schoorsteen] = draught_array
        nameMapping[zuurstof] = o2_array
        nameMapping[rendement_onderwaarde] = effn_array
        nameMapping[rendement_bovenwaarde] = etahs_array
        nameMapping[koolstofmonoxide] = cod_array
        nameMapping[gasblok] = pdyn_array
        nameMapping[gasdruk_teller] = pstat_array
        nameMapping[branderbed] = p3_array
        nameMapping[keteltemperatuur] = hct_array
        nameMapping[rookindex] = roet_array
        nameMapping[device] = device_array
    }


    /**
     * The lookup is exact and case sensitive. For example, "FT" returns [FT, T_Flue, 5], while
     * "ft" or any key not in the map returns null.
     */
    fun getNamesForReading(key: String): ArrayList<String>? {
        return nameMapping[key]
    }
}
