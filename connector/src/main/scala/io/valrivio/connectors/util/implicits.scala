package io.valrivio.connectors.util

object implicits {
  implicit class StringQuoteOps(private val s: String) extends AnyVal {
    private def isQuotedWith(q: Char): Boolean = s.length >= 2 && s.head == q && s.last == q

    /** `s` wrapped in `q`, unless it already is. */
    def quoteIfNotQuoted(q: Char): String = if (isQuotedWith(q)) s else s"$q$s$q"

    /** `s` without one wrapping pair of `q`; `s` itself when it isn't wrapped. */
    def unquote(q: Char): String = if (isQuotedWith(q)) s.substring(1, s.length - 1) else s
  }

  implicit class FindEquivalentOps[A](private val xs: Iterable[A]) extends AnyVal {
    /** The first x for which `f` is defined and f(x) == f(a); None when `f` isn't defined at `a`. */
    def findEquivalent[B](a: A)(f: PartialFunction[A, B]): Option[A] =
      f.lift(a).flatMap(key => xs.find(x => f.lift(x).contains(key)))
  }
}
