package com.obbetro.shared

/**
 * AutoSort
 * -----------------------------------------------------------------
 * Guesses which [Section] an item belongs to from its name:
 *  1. "Smart learning" - matches words you've used before.
 *  2. Your own example items - what's in each section of your list.
 *  3. A built-in list of common products and store sections (baseline).
 *
 * Returns null when it isn't confident.
 */
object AutoSort {

    /** What the guesser needs to know about a section. */
    data class Section(val id: Long?, val name: String)
    /** A past item and the section it was filed under. */
    data class Example(val t: String, val s: String)
    /** A saved word-to-section link learned from a past decision. */
    data class Learned(val w: String, val s: String)

    /**
     * Guess the best section, or null if not confident.
     * @param text the item name being typed
     * @param sections your real sections
     * @param examples past items and their sections (optional but boosts accuracy)
     * @param learned saved word-to-section links (optional)
     */
    fun guess(
        text: String?,
        sections: List<Section>,
        examples: List<Example> = emptyList(),
        learned: List<Learned> = emptyList()
    ): Section? {
        /**
         * With no sections there is nothing to rank, so even a learned or example match cannot
         * produce a guess.
         */
        if (sections.isEmpty()) return null
        /**
         * Tokens are stemmed and stop words are dropped, so "2 packs of eggs" gives just ["egg"].
         * Distinct means a repeated word scores once.
         */
        val toks = words(text).distinct()
        /**
         * Text made only of stop words, single letters or digit-led tokens gives no guess.
         */
        if (toks.isEmpty()) return null
        /**
         * Stop words are kept here, unlike toks, so phrases such as "half and half" can match and
         * exact repeats compare the whole name.
         */
        val typed = norm(text)

        // Map section key -> Section (first wins on duplicates).
        val bySec = LinkedHashMap<String, Section>()
        for (s in sections) {
            val k = key(s.name)
            // Blank names are skipped because "" is reserved for the no-section bucket.
            if (k.isNotEmpty() && !bySec.containsKey(k)) bySec[k] = s
        }

        // score each section; key "" = the "no section" bucket.
        val scores = LinkedHashMap<String, Double>()
        for (k in bySec.keys) scores[k] = 0.0
        /**
         * The "" bucket competes like a section. Learned links filed under "" can outscore real
         * sections and force a null at the final check.
         */
        scores[""] = 0.0

        // Adds to a score only for keys that are already scored.
        fun add(scores: LinkedHashMap<String, Double>, k: String, v: Double) {
            // Learned or example section keys missing from scores are ignored, so links to deleted
            // sections add nothing. Section strings must already be in key() form to count.
            scores[k]?.let { scores[k] = it + v }
        }

        // 1) Smart learning: each word you've used for a section adds to it.
        //    +8, the strongest single signal.
        for (lw in learned) if (toks.contains(lw.w)) add(scores, lw.s, 8.0)

        // 2) Your own examples: a word in a past item's name votes for
        //    that item's section (only when you still have that section).
        val hits = LinkedHashMap<String, LinkedHashMap<String, Int>>() // word -> sectionKey -> count
        for (ex in examples) {
            // Examples with no section are skipped, so the "" bucket is never fed from examples.
            if (ex.s.isEmpty() || !scores.containsKey(ex.s)) continue // key ""=none, or stale
            if (norm(ex.t) == typed) add(scores, ex.s, 3.0)          // exact repeat hint
            // Distinct, so one example votes at most once per word.
            for (w in words(ex.t).distinct()) {
                val m = hits.getOrPut(w) { LinkedHashMap() }
                m[ex.s] = (m[ex.s] ?: 0) + 1
            }
        }
        for (w in toks) {
            val m = hits[w] ?: continue
            // A word seen under only one section adds 1.5 for one example, 2.0 for two and 2.5 for
            // three or more.
            if (m.size == 1) {
                val e = m.entries.first()
                add(scores, e.key, 1.5 + 0.5 * (minOf(e.value, 3) - 1)) // more repeats => more weight
            } else for (k in m.keys) add(scores, k, 1.0 / m.size)       // ambiguous, split
        }

        // 3) Built-in knowledge: for each concept the section name matches,
        //    product words found in the typed text boost that section.
        for ((k, s) in bySec) {
            var best = 0.0
            // Only the best-scoring concept counts per section, not the sum. A name matching
            // several concepts cannot stack them.
            for ((c, weight) in conceptsFor(s.name)) {
                // This is capped at two phrase hits, so the maximum is 6. For example, "apples
                // bananas" in section "Produce" gives 2*3*1.0 = 6, and the same text in "Fruit
                // stand" gives 4.5.
                val strong = minOf(phrasesIn(typed, c.words), 2) * 3       // concept's product words
                val weak = if (strong > 0) 0 else (if (phrasesIn(typed, c.weak) > 0) 2 else 0) // weaker hints, only if none matched
                val v = (strong + weak) * weight              // 1.0 when the section name is a concept name, else 0.75
                if (v > best) best = v
            }
            add(scores, k, best)
        }

        /**
         * Ties never pass the 1.0 margin below, so sort order among equal scores does not affect
         * the result.
         */
        val ranked = scores.entries.sortedByDescending { it.value }
        val top = ranked.firstOrNull() ?: return null
        val second = ranked.getOrNull(1)
        // One confidence bar: a supported best, clear of the runner-up, and a real section.
        if (top.value < 2.0) return null
        if (second != null && top.value - second.value < 1.0) return null
        /**
         * The no-section bucket won, so the answer is "no section", reported as null.
         */
        if (top.key == "") return null
        /**
         * This returns the first section with this key, matching how bySec was filled.
         */
        return bySec[top.key]
    }

    fun norm(text: String?): String = words(text, keepStop = true).joinToString(" ")
    fun key(name: String?): String = name.orEmpty().trim().lowercase()

    /** The first six distinct non-stop words of [text]. */
    fun learnWords(text: String?): List<String> = words(text).distinct().take(6)

    // ---------- stemming ----------
    private val ES = Regex("(sses|shes|ches|xes|zzes)$")
    /**
     * This stops "cactus", "tennis" and "glass" from losing their final s.
     */
    private val KEEP_S = Regex("(ss|us|is)$")
    private val IRREG = mapOf(
        "potatoes" to "potato", "tomatoes" to "tomato", "mangoes" to "mango", "knives" to "knife",
        "leaves" to "leaf", "loaves" to "loaf", "children" to "child", "feet" to "foot",
        "teeth" to "tooth", "men" to "man", "women" to "woman", "mice" to "mouse",
        "scarves" to "scarf", "halves" to "half", "shelves" to "shelf",
        "lenses" to "lens", "lens" to "lens",
        "glasses" to "glass", "sunglasses" to "sunglass",
        "pyjamas" to "pajama", "pjs" to "pj",
        "kiwis" to "kiwi", "bikinis" to "bikini", "saris" to "sari", "salamis" to "salami"
    )

    /** A light English stemmer: "eggs"=>"egg", "bananas"=>"banana", "strawberries"=>"strawberry", "knives"=>"knife". */
    fun stem(word: String): String {
        // Irregular forms are checked before the length cutoff, so three-letter "pjs" and "men"
        // still map.
        IRREG[word]?.let { return it }
        // Short words such as "gas" and "bus" stay unchanged.
        if (word.length <= 3) return word
        var w = word
        when {
            // The length check means "ties" is not handled here. It falls to the plain -s rule,
            // giving "tie".
            w.endsWith("ies") && w.length > 4 -> w = w.dropLast(3) + "y"   // berries -> berry
            ES.containsMatchIn(w) -> w = w.dropLast(2)                      // boxes -> box
            // "shoes" is not in ES, so it becomes "shoe" here.
            w.endsWith("s") && !KEEP_S.containsMatchIn(w) -> w = w.dropLast(1) // apples -> apple
        }
        // Both "cookie" and "cookies" (via the -ies rule) end up as "cooky", so singular and
        // plural match.
        if (w.endsWith("ie") && w.length > 3) w = w.dropLast(2) + "y"      // cookie -> cooky
        return w
    }

    // ---------- tokenizing (separator-aware, stemmed, stop-word filtered) ----------
    private val STOP = "a an the and or of for to with in on at by from my our your his her their its this that these those some any more extra spare new old big small little few lot lots each per pack packs buy get got grab pick up bring take need needs remember dont don t forget call text email phone order make do go put set check find also other another day days week weekend today tonight tomorrow morning night evening monday tuesday wednesday thursday friday saturday sunday one two three four five six seven eight nine ten pair pairs piece pieces set sets couple x".split(" ").toSet()

    /** Tokenize: lowercase, split on anything but a-z/0-9, drop short and digit-led tokens, stem, and drop stop words unless [keepStop]. */
    fun words(text: String?, keepStop: Boolean = false): List<String> {
        // "&" becomes " and ", so "Fruit & Veg" normalizes like the concept name "fruit and veg".
        // "mom's" becomes "moms" and "don't" becomes "dont", a stop word.
        val raw = text.orEmpty().lowercase()
            .replace("&", " and ")
            .replace(Regex("['’]s\\b"), "s")
            .replace(Regex("['’]"), "")
            .split(Regex("[^a-z0-9]+"))
        val out = ArrayList<String>()
        for (t in raw) {
            // This drops single letters and tokens like "2kg" or "12".
            if (t.length < 2 || t[0].isDigit()) continue
            val s = stem(t)
            // The check runs on the stem, so "packs" and "days" are filtered as "pack" and "day".
            if (!keepStop && s in STOP) continue
            out.add(s)
        }
        return out
    }

    // ----------------------------------------------------------------
    // Built-in concepts: (section names, product words, weaker hint words).
    // A section whose name matches a concept is boosted by the product words
    // found in the typed text, or lightly by the hint words when none match.
    // ----------------------------------------------------------------
    /** One built-in concept: the section names it matches, its product words, and weaker hint words. */
    private class Concept(val names: Set<String>, val words: Set<String>, val weak: Set<String>)

    /**
     * Each triple holds comma-separated section names, product words and optional weak hints. A
     * null third field becomes an empty set.
     */
    private val RAW: List<Triple<String, String, String?>> = listOf(
        Triple("clothes, clothing, apparel, outfits, outfit, wear, wardrobe, garments", "shirt, t shirt, tshirt, tee, blouse, pants, trousers, jeans, shorts, skirt, dress, socks, underwear, undies, bra, boxers, briefs, pajamas, pjs, nightgown, nightie, robe, jacket, coat, raincoat, sweater, jumper, hoodie, sweatshirt, cardigan, fleece, swimsuit, swimwear, swim wear, swim trunks, swim shorts, trunks, bikini, bathing suit, rash guard, hat, cap, beanie, belt, outfit, suit, tie, leggings, vest, scarf, gloves, mittens, onesie, romper, uniform, tux, tuxedo, gown, sari, saree, kurta, lehenga, sherwani, indian wear, tank top, polo, jersey, overalls, blazer, thermals, tights, joggers, sweatpants, slip, camisole, button down", "shoes, sandals, sneakers, boots, slippers, flip flops, heels, loafers, trainers"),
        Triple("shoes, footwear", "shoes, sandals, sneakers, boots, slippers, flip flops, flipflops, heels, loafers, trainers, crocs, cleats, flats, wedges", null),
        Triple("accessories, accessory", "jewelry, jewellery, necklace, earrings, bracelet, ring, sunglasses, watch, bag, purse, handbag, pocket book, pocketbook, wallet, backpack, tote, clutch, hair tie, scrunchie, hairband, headband, umbrella, cufflinks, brooch, anklet, shoes, sandals, sneakers, boots, slippers, flip flops, heels, loafers, trainers, crocs, flats, wedges", null),
        Triple("toiletries, toiletry, bathroom, hygiene, personal care, toiletry bag, wash bag, washbag, beauty, grooming", "toothbrush, toothpaste, floss, mouthwash, shampoo, conditioner, deodorant, razor, shaving cream, shaver, lotion, moisturizer, moisturiser, sunscreen, sunblock, soap, body wash, face wash, cleanser, medicine, medicines, medication, pills, vitamins, makeup, makeup remover, comb, hairbrush, hair brush, hair dryer, tampons, pads, contact lenses, contacts, lens solution, perfume, cologne, lip balm, chapstick, tweezers, nail clipper, nail clippers, q tips, cotton swabs, cotton pads, hand sanitizer, sanitizer, dry shampoo, hair gel, hairspray, hair spray, retainer, eye drops, face cream, serum, mascara, lipstick", null),
        Triple("tech, electronics, electronic, gadgets, devices, technology, chargers", "charger, chargers, charging, cable, cord, headphones, earbuds, airpods, earphones, power bank, powerbank, battery, batteries, laptop, tablet, ipad, kindle, ereader, e reader, adapter, travel adapter, plug, camera, gopro, drone, sd card, memory card, usb, hard drive, mouse, keyboard, speaker, smartwatch, apple watch, tripod, selfie stick, console, controller, hotspot, router, extension cord, power strip, monitor, computer, lightning cable, usb c, phone case, phone charger, laptop charger, watch charger", null),
        Triple("documents, document, docs, paperwork, papers, travel docs, travel documents, ids", "passport, id, license, licence, drivers license, ticket, tickets, boarding pass, insurance, insurance card, visa, itinerary, booking, bookings, reservation, confirmation, birth certificate, certificate, credit card, debit card, health card, vaccine card, vaccination record, cash, money, travel insurance, permit, registration, green card, social security, receipt, contract, medical records, hotel confirmation", null),
        Triple("kids, kid, children, child, baby, toddler, little ones", "diapers, nappies, wipes, formula, bottle, bottles, pacifier, dummy, stroller, pram, car seat, carseat, toys, toy, crayons, coloring book, colouring book, sippy cup, bib, baby food, teddy, stuffed animal, lovey, puzzle, baby monitor, high chair", null),
        Triple("snacks, snack, treats, munchies, snack food", "chips, crisps, crackers, pretzels, nuts, almonds, granola, granola bar, protein bar, cookies, candy, chocolate, gum, trail mix, popcorn, jerky, juice box, fruit snacks, goldfish, raisins, rice cakes", null),
        Triple("first aid, firstaid, medical, medicine, medicines, meds, health, pharmacy", "bandages, band aid, band aids, bandaid, plasters, antiseptic, ibuprofen, advil, tylenol, acetaminophen, aspirin, paracetamol, thermometer, gauze, allergy, benadryl, antihistamine, medicine, medicines, medication, pills, vitamins, cold medicine, prescription, inhaler, epipen, ointment, neosporin, pain reliever, tums, motion sickness, dramamine, first aid kit", null),
        Triple("beach, pool, swim, swimming", "beach towel, towel, sunscreen, swimsuit, swim trunks, goggles, beach umbrella, beach chair, float, floaties, snorkel, flip flops, cooler, sand toys, bucket, beach bag, rash guard, sun hat, boogie board", null),
        Triple("produce, fruit, fruits, vegetables, veggies, veg, fruit and veg, fruit and vegetables, fresh produce, greens", "apple, banana, orange, lemon, lime, grapes, berries, strawberries, blueberries, raspberries, avocado, tomato, potato, onion, garlic, lettuce, spinach, kale, carrots, celery, cucumber, bell pepper, broccoli, cauliflower, zucchini, mushrooms, corn, peach, pear, plum, mango, pineapple, melon, watermelon, cherries, ginger, cilantro, parsley, basil, herbs, salad, cabbage, squash, sweet potato, green beans, asparagus, kiwi, grapefruit, scallions, green onions, jalapeno, beets, radish, eggplant, okra, limes, lemons", null),
        Triple("dairy, dairy and eggs, eggs, milk and eggs, refrigerated, chilled", "milk, cheese, butter, yogurt, yoghurt, cream, sour cream, cream cheese, eggs, half and half, creamer, cottage cheese, mozzarella, cheddar, parmesan, kefir, ghee, string cheese, oat milk, almond milk", null),
        Triple("meat, meats, meat and seafood, butcher, protein, seafood, deli, poultry, fish", "chicken, beef, pork, steak, ground beef, turkey, bacon, sausage, ham, lamb, fish, salmon, shrimp, tilapia, cod, hot dogs, ribs, wings, mince, salami, pepperoni, lunch meat, deli meat, prosciutto, crab, lobster, chicken breast, meatballs", null),
        Triple("bakery, bread, baked goods", "bread, bagels, buns, rolls, croissant, muffins, cake, tortillas, pita, baguette, donuts, doughnuts, loaf, english muffins, pastry, pie, brioche, naan, sourdough", null),
        Triple("frozen, freezer, frozen foods", "ice cream, frozen pizza, frozen vegetables, frozen, popsicles, ice, frozen waffles, fish sticks, frozen fruit, tater tots, ice pops", null),
        Triple("household, cleaning, home, house, cleaning supplies, supplies, paper goods, non food, home goods", "paper towels, toilet paper, tissues, detergent, laundry detergent, dish soap, dishwasher pods, sponge, sponges, bleach, trash bags, garbage bags, bin bags, foil, aluminum foil, plastic wrap, cling film, ziploc bags, zip lock bags, light bulbs, bulbs, cleaner, all purpose cleaner, disinfecting wipes, fabric softener, dryer sheets, napkins, candles, air freshener, lysol, windex, mop, broom", null),
        Triple("pantry, dry goods, canned goods, canned, grains, baking, staples, cupboard", "rice, pasta, spaghetti, noodles, flour, sugar, salt, oil, olive oil, vinegar, cereal, oats, oatmeal, beans, lentils, peanut butter, jam, jelly, honey, sauce, tomato sauce, pasta sauce, ketchup, mustard, mayo, mayonnaise, soup, spices, baking soda, baking powder, syrup, broth, stock, quinoa, canned tuna, tuna", null),
        Triple("drinks, beverages, beverage, drink", "water, soda, juice, beer, wine, sparkling water, lemonade, kombucha, energy drink, gatorade, coke, pepsi, seltzer, coffee, tea", null)
    )

    // Built lazily on first use.
    private val CONCEPTS: List<Concept> by lazy { RAW.map { (names, words, weak) -> Concept(split(names), split(words), split(weak)) } }
    /**
     * Entries go through norm, so they are stemmed like typed text. "t shirt" becomes "shirt", and
     * entries that normalize to nothing are dropped.
     */
    private fun split(s: String?): LinkedHashSet<String> =
        (s ?: "").split(",").map { norm(it) }.filter { it.isNotEmpty() }.toCollection(LinkedHashSet())

    /** Concepts a section name matches: the whole name (1.0), or one of its words or a multi-word concept name within it (0.75). */
    private fun conceptsFor(name: String): List<Pair<Concept, Double>> {
        val n = norm(name); val nw = n.split(" ").filter { it.isNotEmpty() }
        val out = ArrayList<Pair<Concept, Double>>()
        for (c in CONCEPTS) {
            val hit = when {
                // Only the whole-name match weighs 1.0.
                n in c.names -> 1.0
                // For example, "Kids stuff" matches through "kid".
                nw.any { w -> w in c.names } -> 0.75
                // Multi-word names such as "first aid" are matched as a padded phrase, so "First
                // aid kit" hits even though neither word alone is a concept name.
                c.names.any { if (it.contains(' ')) (" $n ").contains(" $it ") else false } -> 0.75
                else -> 0.0
            }
            if (hit > 0.0) out.add(Pair(c, hit))
        }
        return out
    }

    /** How many of the phrases occur in the typed name (whole word/phrase); longest first, so a matched phrase's parts aren't counted again. */
    private fun phrasesIn(n: String, set: Set<String>): Int {
        // Padding with spaces makes matches whole-word only, so "ice" does not match inside
        // "rice".
        var t = " $n "; var hits = 0
        // Longest phrases come first, and a matched phrase is cut out and replaced by "|". "sweet
        // potato" counts once, and "potato" cannot match it again.
        for (kw in set.sortedByDescending { it.length }) if (t.contains(" $kw ")) { hits++; t = t.split(" $kw ").joinToString(" | ") }
        return hits
    }
}
