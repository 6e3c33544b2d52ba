package com.obbetro.app.ui

import com.obbetro.shared.long_
import com.obbetro.shared.o

/**
 * Auto-sorts new items into sections of a list.
 *
 * An item's section is scored from:
 *   - the user's "word moved to section" edits,
 *   - items already sorted into each section (same normalized text, and which
 *     sections each of the item's words appears in),
 *   - what each section's NAME is about, matched against a generic concept
 *     table (clothes, toiletries, produce, ...).
 *
 * A section is only returned when it wins clearly; otherwise the result is null.
 */
object SectionSort {

    // Glue words dropped when matching.
    private val STOP = (
        "a an the and or of for to with in on at by from my our your his her their its this that these " +
            "those some any more extra spare new old big small little few lot lots each per pack packs " +
            "buy get got grab pick up bring take need needs remember dont don t forget call text email " +
            "phone order make do go put set check find also other another day days week weekend today " +
            "tonight tomorrow morning night evening monday tuesday wednesday thursday friday saturday " +
            "sunday one two three four five six seven eight nine ten pair pairs piece pieces set sets " +
            "couple x"
        ).split(" ").toSet()

    // Irregular plurals (and a few fixed forms) that the suffix rules below would get wrong.
    private val IRREG = mapOf(
        "potatoes" to "potato", "tomatoes" to "tomato", "mangoes" to "mango", "knives" to "knife",
        "leaves" to "leaf", "loaves" to "loaf", "children" to "child", "feet" to "foot", "teeth" to "tooth",
        "men" to "man", "women" to "woman", "mice" to "mouse", "scarves" to "scarf", "halves" to "half",
        "shelves" to "shelf", "lenses" to "lens", "lens" to "lens", "glasses" to "glass", "sunglasses" to "sunglass",
        "pyjamas" to "pajama", "pjs" to "pj",
    )

    /** Collapse an inflected word onto a root so it matches its other forms.
     *  Merges "sunscreen"≈"sunscreens", "crisp"≈"crisps"; keeps "ss"/"us"/"is" endings. */
    fun stem(w0: String): String {
        // This runs before the length check, so short forms like "pjs" still map.
        IRREG[w0]?.let { return it }
        // Words of three letters or fewer are left as they are.
        if (w0.length <= 3) return w0
        // berries->berry
        var s = if (w0.endsWith("ies") && w0.length > 4) w0.dropLast(3) + "y"
                // boxes->box, washes->wash, peaches->peach (es follows a hissing sound)
                else if (Regex("(sses|shes|ches|xes|zzes)$").containsMatchIn(w0)) w0.dropLast(2)
                // generic plural: drop a trailing s, but keep genuine words that end in it
                else if (w0.endsWith("s") && !Regex("(ss|us|is)$").containsMatchIn(w0)) w0.dropLast(1)
                else w0
        // a word still ending in "ie" ("nightie") folds onto the same "y" form as an "-ies" plural
        if (s.endsWith("ie") && s.length > 3) s = s.dropLast(2) + "y"
        return s
    }

    /** Meaningful words of [text] (≥2 chars, not a leading digit, not glue),
     *  stemmed. Apostrophes are joined so contractions become one word
     *  ("XL's"/"Xl’s" -> "xls", "dont"); all other punctuation splits words. */
    fun words(text: String?, keepStop: Boolean = false): List<String> {
        val s = (text ?: "").lowercase()
            .replace("&", " and ")
            .replace(Regex("['’]s\\b"), "s")
            .replace(Regex("['’]"), "")
        return s.split(Regex("[^a-z0-9]+")).mapNotNull {
            // "t-shirt" splits into "t" and "shirt", and the "t" is dropped here, as are tokens
            // like "2kg".
            if (it.length < 2 || it[0].isDigit()) return@mapNotNull null
            val w = stem(it)
            // Glue words are tested after stemming, so "needs" and "lots" are dropped as "need"
            // and "lot".
            if (keepStop || w !in STOP) w else null
        }
    }

    /** Canonical form of a whole item, stop-words KEPT, so two spellings that
     *  mean the same thing ("xl's"/"XL’s") compare equal. */
    fun norm(text: String?): String = words(text, keepStop = true).joinToString(" ")

    /** Trimmed, lower-cased name used to compare section names. */
    fun key(name: Any?): String = (name?.toString() ?: "").trim().lowercase()

    // ── Generic concept table ──
    // names: what a section about the concept is called; words: items that
    // clearly belong to it; weak: items that lean to it (only count if no
    // strong word matched).
    private class Concept(val names: Set<String>, val words: Set<String>, val weak: Set<String>)

    /** Generic concepts, built on first use. */
    private val CONCEPTS: List<Concept> by lazy {
        // Every term goes through norm, so the table is built once, on first use.
        listOf(
            C("clothes, clothing, apparel, outfits, outfit, wear, wardrobe, garments",
                "shirt, t shirt, tshirt, tee, blouse, pants, trousers, jeans, shorts, skirt, dress, socks, " +
                    "underwear, undies, bra, boxers, briefs, pajamas, pjs, nightgown, nightie, robe, jacket, " +
                    "coat, raincoat, sweater, jumper, hoodie, sweatshirt, cardigan, fleece, swimsuit, swimwear, " +
                    "swim wear, swim trunks, swim shorts, trunks, bikini, bathing suit, rash guard, hat, cap, " +
                    "beanie, belt, outfit, suit, tie, leggings, vest, scarf, gloves, mittens, onesie, romper, " +
                    "uniform, tux, tuxedo, gown, sari, saree, kurta, lehenga, sherwani, indian wear, tank top, " +
                    "polo, jersey, overalls, blazer, thermals, tights, joggers, sweatpants, slip, camisole, " +
                    "button down",
                "shoes, sandals, sneakers, boots, slippers, flip flops, heels, loafers, trainers"),
            C("shoes, footwear",
                "shoes, sandals, sneakers, boots, slippers, flip flops, flipflops, heels, loafers, trainers, " +
                    "crocs, cleats, flats, wedges", ""),
            C("accessories, accessory",
                "jewelry, jewellery, necklace, earrings, bracelet, ring, sunglasses, watch, bag, purse, " +
                    "handbag, pocket book, pocketbook, wallet, backpack, tote, clutch, hair tie, scrunchie, " +
                    "hairband, headband, umbrella, cufflinks, brooch, anklet, shoes, sandals, sneakers, boots, " +
                    "slippers, flip flops, heels, loafers, trainers, crocs, flats, wedges", ""),
            C("toiletries, toiletry, bathroom, hygiene, personal care, toiletry bag, wash bag, washbag, beauty, grooming",
                "toothbrush, toothpaste, floss, mouthwash, shampoo, conditioner, deodorant, razor, shaving " +
                    "cream, shaver, lotion, moisturizer, moisturiser, sunscreen, sunblock, soap, body wash, " +
                    "face wash, cleanser, medicine, medicines, medication, pills, vitamins, makeup, makeup " +
                    "remover, comb, hairbrush, hair brush, hair dryer, tampons, pads, contact lenses, contacts, " +
                    "lens solution, perfume, cologne, lip balm, chapstick, tweezers, nail clipper, nail clippers, " +
                    "q tips, cotton swabs, cotton pads, hand sanitizer, sanitizer, dry shampoo, hair gel, hairspray, " +
                    "hair spray, retainer, eye drops, face cream, serum, mascara, lipstick", ""),
            C("tech, electronics, electronic, gadgets, devices, technology, chargers",
                "charger, chargers, charging, cable, cord, headphones, earbuds, airpods, earphones, power " +
                    "bank, powerbank, battery, batteries, laptop, tablet, ipad, kindle, ereader, e reader, " +
                    "adapter, travel adapter, plug, camera, gopro, drone, sd card, memory card, usb, hard " +
                    "drive, mouse, keyboard, speaker, smartwatch, apple watch, tripod, selfie stick, console, " +
                    "controller, hotspot, router, extension cord, power strip, monitor, computer, lightning " +
                    "cable, usb c, phone case, phone charger, laptop charger, watch charger", ""),
            C("documents, document, docs, paperwork, papers, travel docs, travel documents, ids",
                "passport, id, license, licence, drivers license, ticket, tickets, boarding pass, insurance, " +
                    "insurance card, visa, itinerary, booking, bookings, reservation, confirmation, birth " +
                    "certificate, certificate, credit card, debit card, health card, vaccine card, vaccination " +
                    "record, cash, money, travel insurance, permit, registration, green card, social security, " +
                    "receipt, contract, medical records, hotel confirmation", ""),
            C("kids, kid, children, child, baby, toddler, little ones",
                "diapers, nappies, wipes, formula, bottle, bottles, pacifier, dummy, stroller, pram, car " +
                    "seat, carseat, toys, toy, crayons, coloring book, colouring book, sippy cup, bib, baby " +
                    "food, teddy, stuffed animal, lovey, puzzle, baby monitor, high chair", ""),
            C("snacks, snack, treats, munchies, snack food",
                "chips, crisps, crackers, pretzels, nuts, almonds, granola, granola bar, protein bar, " +
                    "cookies, candy, chocolate, gum, trail mix, popcorn, jerky, juice box, fruit snacks, " +
                    "goldfish, raisins, rice cakes", ""),
            C("first aid, firstaid, medical, medicine, medicines, meds, health, pharmacy",
                "bandages, band aid, band aids, bandaid, plasters, antiseptic, ibuprofen, advil, tylenol, " +
                    "acetaminophen, aspirin, paracetamol, thermometer, gauze, allergy, benadryl, antihistamine, " +
                    "medicine, medicines, medication, pills, vitamins, cold medicine, prescription, inhaler, " +
                    "epipen, ointment, neosporin, pain reliever, tums, motion sickness, dramamine, first aid kit",
                ""),
            C("beach, pool, swim, swimming",
                "beach towel, towel, sunscreen, swimsuit, swim trunks, goggles, beach umbrella, beach " +
                    "chair, float, floaties, snorkel, flip flops, cooler, sand toys, bucket, beach bag, " +
                    "rash guard, sun hat, boogie board", ""),
            // Grocery aisles.
            C("produce, fruit, fruits, vegetables, veggies, veg, fruit and veg, fruit and vegetables, fresh produce, greens",
                "apple, banana, orange, lemon, lime, grapes, berries, strawberries, blueberries, raspberries, " +
                    "avocado, tomato, potato, onion, garlic, lettuce, spinach, kale, carrots, celery, " +
                    "cucumber, bell pepper, broccoli, cauliflower, zucchini, mushrooms, corn, peach, pear, " +
                    "plum, mango, pineapple, melon, watermelon, cherries, ginger, cilantro, parsley, basil, " +
                    "herbs, salad, cabbage, squash, sweet potato, green beans, asparagus, kiwi, grapefruit, " +
                    "scallions, green onions, jalapeno, beets, radish, eggplant, okra, limes, lemons", ""),
            C("dairy, dairy and eggs, eggs, milk and eggs, refrigerated, chilled",
                "milk, cheese, butter, yogurt, yoghurt, cream, sour cream, cream cheese, eggs, half and " +
                    "half, creamer, cottage cheese, mozzarella, cheddar, parmesan, kefir, ghee, string cheese, " +
                    "oat milk, almond milk", ""),
            C("meat, meats, meat and seafood, butcher, protein, seafood, deli, poultry, fish",
                "chicken, beef, pork, steak, ground beef, turkey, bacon, sausage, ham, lamb, fish, salmon, " +
                    "shrimp, tilapia, cod, hot dogs, ribs, wings, mince, salami, pepperoni, lunch meat, deli " +
                    "meat, prosciutto, crab, lobster, chicken breast, meatballs", ""),
            C("bakery, bread, baked goods",
                "bread, bagels, buns, rolls, croissant, muffins, cake, tortillas, pita, baguette, donuts, " +
                    "doughnuts, loaf, english muffins, pastry, pie, brioche, naan, sourdough", ""),
            C("frozen, freezer, frozen foods",
                "ice cream, frozen pizza, frozen vegetables, frozen, popsicles, ice, frozen waffles, fish " +
                    "sticks, frozen fruit, tater tots, ice pops", ""),
            C("household, cleaning, home, house, cleaning supplies, supplies, paper goods, non food, home goods",
                "paper towels, toilet paper, tissues, detergent, laundry detergent, dish soap, dishwasher " +
                    "pods, sponge, sponges, bleach, trash bags, garbage bags, bin bags, foil, aluminum foil, " +
                    "plastic wrap, cling film, ziploc bags, zip lock bags, light bulbs, bulbs, cleaner, all " +
                    "purpose cleaner, disinfecting wipes, fabric softener, dryer sheets, napkins, candles, air " +
                    "freshener, lysol, windex, mop, broom", ""),
            C("pantry, dry goods, canned goods, canned, grains, baking, staples, cupboard",
                "rice, pasta, spaghetti, noodles, flour, sugar, salt, oil, olive oil, vinegar, cereal, " +
                    "oats, oatmeal, beans, lentils, peanut butter, jam, jelly, honey, sauce, tomato sauce, " +
                    "pasta sauce, ketchup, mustard, mayo, mayonnaise, soup, spices, baking soda, baking " +
                    "powder, syrup, broth, stock, quinoa, canned tuna, tuna", ""),
            C("drinks, beverages, beverage, drink",
                "water, soda, juice, beer, wine, sparkling water, lemonade, kombucha, energy drink, " +
                    "gatorade, coke, pepsi, seltzer, coffee, tea", "")
        )
    }

    private fun C(n: String, w: String, k: String) = Concept(split(n), split(w), split(k))
    /**
     * Each term is normalized like an item, so "T Shirt" becomes "shirt" and "q tips" becomes
     * "tip". Blank terms drop out, so an empty weak list gives an empty set.
     */
    private fun split(s: String) = s.split(",").map(::norm).filter { it.isNotEmpty() }.toSet()

    /** The concepts a section is about, matched by its NAME: the whole name
     *  (weight 1.0), one of its words or a multi-word concept name inside it (0.75). */
    private fun conceptsFor(name: String): List<Pair<Concept, Double>> {
        // Glue words are kept, so "Fruit and Veg" matches that whole name at 1.0.
        val s = norm(name)
        val words = s.split(" ").filter { it.isNotEmpty() }
        return CONCEPTS.mapNotNull { c ->
            when {
                // The first matching rule decides the weight for each concept.
                s in c.names -> c to 1.0
                // "Kids Clothes" gets both the kids and the clothes concepts at 0.75.
                words.any { it in c.names } -> c to .75
                // a multi-word name as a whole-word sequence ("swim wear" in
                // "Swim Wear & Towels")
                c.names.any { it.contains(' ') && " $s ".contains(" $it ") } -> c to .75
                else -> null
            }
        }
    }

    /** Number of [terms] found in [n] as whole-word phrases, longest first;
     *  each match is masked so a shorter term can't reuse it. */
    private fun phrasesIn(n: String, terms: Set<String>): Int {
        // The padding spaces make every match whole-word, at the edges too.
        var s = " $n "
        var c = 0
        // Longest terms go first, so "sweet potato" is taken before "potato" and the item counts 1
        // produce phrase, not 2.
        for (p in terms.sortedByDescending { it.length }) {
            // Each term is counted once however often it occurs.
            if (s.contains(" $p ")) {
                c++
                s = s.split(" $p ").joinToString(" | ")
            }
        }
        return c
    }

    /** An already sorted item: its text [t] and its section key [s]. */
    data class Ex(val t: String, val s: String)

    /**
     * Best section for an item from its words, the sorted examples, the
     * sections' names and the user's edits. Returns the winning section map,
     * or null if nothing clearly fits.
     */
    fun guess(
        text: String,
        sections: List<Map<String, Any?>>,
        examples: List<Ex>,
        learned: List<Pair<String, String>>, // user "word moved to section" edits
    ): Map<String, Any?>? {
        if (sections.isEmpty()) return null
        /**
         * Distinct, so a word repeated in the item is not scored twice.
         */
        val iw = words(text).distinct()
        /**
         * An item of only glue words ("buy more") gets no guess.
         */
        if (iw.isEmpty()) return null
        /**
         * Glue words are kept here for exact-text matches and concept phrases.
         */
        val nn = norm(text)

        // name-key -> section map; the first section wins for a duplicate name.
        val byName = LinkedHashMap<String, Map<String, Any?>>()
        for (s in sections) {
            val k = key(s["name"])
            // Sections with a blank name can never be chosen, and for a duplicate name the first
            // one is kept.
            if (k.isNotEmpty() && k !in byName) byName[k] = s
        }
        val score = LinkedHashMap<String, Double>()
        for (k in byName.keys) score[k] = 0.0
        /**
         * This blank key is the Uncategorized slot. It can only gain points from edits naming a
         * blank section, and with a single section it still acts as a 0.0 runner-up.
         */
        score[""] = 0.0 // Uncategorized is a last resort, never a target

        /**
         * An edit applies only when its word equals one of the item's stemmed words. At +8 a
         * single edit clears both the threshold and the margin by itself.
         */
        for ((w, s) in learned) if (w in iw) add(score, s, 8.0) // user's explicit words
        // Strongest: an item with the SAME normalized text is already sorted.
        // Every example also records, per word, how many of its items in each
        // section use that word.
        val member = HashMap<String, LinkedHashMap<String, Int>>()
        for (e in examples) {
            // Examples without a current section teach nothing, not even word counts.
            if (e.s.isEmpty() || e.s !in score) continue
            // This adds +3 for each identical example, so repeats of the same item build up.
            if (norm(e.t) == nn) add(score, e.s, 3.0)
            // A word repeated within one example counts once for it.
            for (w in words(e.t).toSet()) {
                val counts = member.getOrPut(w) { LinkedHashMap() }
                counts[e.s] = (counts[e.s] ?: 0) + 1
            }
        }
        // Per word: pinned to one section → +1.5, up to +2.5 with more items;
        // shared across sections → 1/nSections to each.
        for (w in iw) {
            val secs = member[w] ?: continue
            if (secs.size == 1) {
                val (s0, cnt) = secs.entries.first()
                // 1 item gives 1.5, 2 items give 2.0, 3 or more give 2.5.
                add(score, s0, 1.5 + (minOf(cnt, 3) - 1) * 0.5)
            } else {
                // A word shared by two sections adds 0.5 to each and does not separate them.
                for (s0 in secs.keys) add(score, s0, 1.0 / secs.size)
            }
        }
        // Each section by what its name is about: strong concept words score 3
        // per phrase (up to two), weak ones 2 only when no strong word matched,
        // scaled by how well the name fits the concept.
        for ((k, sec) in byName) {
            var best = 0.0
            for ((c, cw) in conceptsFor(sec["name"].toString())) {
                // Concept terms were normalized with glue words kept, so they are matched against
                // nn, not iw ("half and half"). Up to two strong phrases give 0, 3 or 6.
                val strong = minOf(phrasesIn(nn, c.words), 2) * 3
                // With only sections "Clothes" and "Shoes", the item "shoes" is weak for clothes
                // (2 × 1.0 = 2) and strong for shoes (3 × 1.0 = 3), so Shoes wins by the needed
                // 1.0.
                val s = if (strong <= 0) (if (phrasesIn(nn, c.weak) > 0) 2 else 0) else strong
                if (s * cw > best) best = s * cw
            }
            // Only the best concept counts, so a name matching several concepts does not stack
            // points.
            add(score, k, best)
        }

        val ranked = score.entries.sortedByDescending { it.value }
        val top = ranked.firstOrNull() ?: return null
        val runner = ranked.getOrNull(1)
        val th = 2.0 // need real evidence; weak/tied -> Uncategorized
        if (top.value < th) return null
        /**
         * The winner must beat the runner-up by at least 1.0: top 2.5 against 1.6 gives null, so a
         * near tie stays Uncategorized.
         */
        if (runner != null && top.value - runner.value < 1.0) return null
        /**
         * Uncategorized winning is reported as no guess.
         */
        if (top.key == "") return null
        return byName[top.key]
    }

    private fun add(score: MutableMap<String, Double>, k: String, d: Double) {
        // Keys missing from the score map are ignored, so edits and examples naming a section that
        // no longer exists add nothing.
        score[k]?.let { score[k] = it + d }
    }

    /**
     * Guesses a section for [text] from the list data [d] (its sections, the
     * items already sorted and the stored sort hints), unless the list has
     * autosort turned off.
     */
    fun autoGuess(text: String?, d: Map<String, Any?>?): Map<String, Any?>? {
        val st = o(d?.get("list"))
        val secs = jobjs(d?.get("sections"))
        // Only an explicit false turns autosort off. A missing setting leaves it on.
        if (secs.isEmpty() || (st != null && st["autosort"] == false)) return null
        if (text.isNullOrBlank()) return null

        // dictionary = section-assigned REAL items only (chores carry section
        // ids but can't teach where a shopping item belongs)
        val namesById = LinkedHashMap<Long?, String>()
        // Section ids map to the same trimmed, lower-cased key that guess compares against.
        for (s in secs) namesById[long_(s["id"])] = key(s["name"])
        val items = jobjs(d!!["items"])
        val ex = items
            .filter {
                it["section_id"] != null && it["chore_id"] == null &&
                    namesById.containsKey(long_(it["section_id"]))
            }
            .map { Ex(it["text"].toString(), namesById[long_(it["section_id"])]!!) }
        val sortInfo = o(d["sort"])
        // Stored examples already carry a section key, and guess drops those whose section is not
        // current.
        val others = jobjs(sortInfo?.get("others")).map { Ex(it["t"].toString(), it["s"].toString()) }
        val learned = jobjs(sortInfo?.get("learned")).map { it["w"].toString() to it["s"].toString() }

        // The examples' order does not matter, because every score is a plain sum.
        return guess(text, secs, ex + others, learned)
    }
}
