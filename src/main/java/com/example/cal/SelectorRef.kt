package com.example.cal

/**
 * A reference a rule makes to an event or a tag, by name. The [kind] is part
 * of the reference's identity: the same name denotes a different entity
 * depending on its kind.
 */
data class SelectorRef(
    /** Whether the rule named this as an event or as a tag. */
    val kind: Kind,
    /** The selector text, as written in the rule text. */
    val name: String,
) {
    /** Whether the rule referenced this selector as an event or as a tag. */
    enum class Kind { EVENT, TAG }
}
