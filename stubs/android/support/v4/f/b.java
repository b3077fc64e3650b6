package android.support.v4.f;

import java.util.HashSet;

/**
 * Stands in for the support library's ArraySet under the name the cache service calls; a plain
 * java.util set (the framework ArraySet is final).
 */
public class b<E> extends HashSet<E>
{
}
