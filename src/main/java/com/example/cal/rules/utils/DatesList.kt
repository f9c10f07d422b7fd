/*
 * Keeps a list of dates that accepts a date through add(element) or addAll(elements) only if it
 * lies strictly between startDate and endDate or equals either bound; rejected dates leave the
 * list unchanged and make add return false. Every other operation forwards unchanged to the
 * private backing list, so indexed add, addAll(index, …) and set store any date as given.
 */
package com.example.cal.rules.utils

import kotlinx.datetime.LocalDate

class DatesList(
    private val startDate: LocalDate?, private val endDate: LocalDate?
) : MutableList<LocalDate> {

    private val delegate: MutableList<LocalDate> = mutableListOf()
    override fun add(element: LocalDate): Boolean {
        // The open-range test needs both bounds; with one null, only a date equal to the other
        // bound passes, and with both null every add returns false.
        if((startDate != null && endDate != null && element > startDate && element < endDate) || element == startDate || element == endDate) {
            return delegate.add(element)
        }

        return false
    }

    override val size: Int get() = delegate.size
    override fun contains(element: LocalDate): Boolean = delegate.contains(element)
    override fun containsAll(elements: Collection<LocalDate>): Boolean =
        delegate.containsAll(elements)

    override fun get(index: Int): LocalDate = delegate[index]
    override fun indexOf(element: LocalDate): Int = delegate.indexOf(element)
    override fun isEmpty(): Boolean = delegate.isEmpty()
    override fun iterator(): MutableIterator<LocalDate> = delegate.iterator()
    override fun lastIndexOf(element: LocalDate): Int = delegate.lastIndexOf(element)
    override fun add(index: Int, element: LocalDate) = delegate.add(index, element)
    override fun addAll(index: Int, elements: Collection<LocalDate>): Boolean =
        delegate.addAll(index, elements)

    /**
     * Calls add(elem) before reading acc so every element is tried; the result is true if at least
     * one was accepted.
     */
    override fun addAll(elements: Collection<LocalDate>): Boolean =
        elements.fold(false) { acc, elem -> add(elem) || acc }

    override fun clear() = delegate.clear()
    override fun listIterator(): MutableListIterator<LocalDate> = delegate.listIterator()
    override fun listIterator(index: Int): MutableListIterator<LocalDate> =
        delegate.listIterator(index)

    override fun remove(element: LocalDate): Boolean = delegate.remove(element)
    override fun removeAll(elements: Collection<LocalDate>): Boolean =
        delegate.removeAll(elements.toSet())

    override fun removeAt(index: Int): LocalDate = delegate.removeAt(index)
    override fun retainAll(elements: Collection<LocalDate>): Boolean =
        delegate.retainAll(elements.toSet())

    override fun set(index: Int, element: LocalDate): LocalDate = delegate.set(index, element)
    override fun subList(fromIndex: Int, toIndex: Int): MutableList<LocalDate> =
        delegate.subList(fromIndex, toIndex)

    /**
     * Equality and hash come from the stored dates alone and ignore the bounds, so this list can
     * equal a plain list with the same dates in the same order.
     */
    override fun equals(other: Any?): Boolean = delegate == other
    override fun hashCode(): Int = delegate.hashCode()
    override fun toString(): String = delegate.toString()
}
