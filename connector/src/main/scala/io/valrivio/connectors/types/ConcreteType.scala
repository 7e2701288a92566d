/*
 * Models Valrivio column types and renders each one as its ClickHouse type name. Arrays and
 * structs recurse into their element and field types, so nested types compose into one name.
 * SparkTypes.sparkToCore builds these values from Spark types.
 */
package io.valrivio.connectors.types

/**
 * A Valrivio column type, named as ClickHouse names it.
 */
sealed trait ConcreteType {
  def toClickHouseName: String
}

case object BooleanType extends ConcreteType { val toClickHouseName = "Bool" }
case object Int8Type extends ConcreteType { val toClickHouseName = "Int8" }
case object Int16Type extends ConcreteType { val toClickHouseName = "Int16" }
case object Int32Type extends ConcreteType { val toClickHouseName = "Int32" }
case object Int64Type extends ConcreteType { val toClickHouseName = "Int64" }
case object Float32Type extends ConcreteType { val toClickHouseName = "Float32" }
case object Float64Type extends ConcreteType { val toClickHouseName = "Float64" }
case object StringType extends ConcreteType { val toClickHouseName = "String" }
case object DateType extends ConcreteType { val toClickHouseName = "Date" }

final case class DecimalType(precision: Int, scale: Int) extends ConcreteType {
  def toClickHouseName: String = s"Decimal($precision, $scale)"
}

/** Precision 0 is a whole-second DateTime; anything else a DateTime64 of that many fractional digits. */
final case class TimestampType(precision: Int) extends ConcreteType {
  /**
   * For example, TimestampType(0) gives DateTime, and TimestampType(6), which sparkToCore makes
   * for Spark timestamps, gives DateTime64(6).
   */
  def toClickHouseName: String = if (precision == 0) "DateTime" else s"DateTime64($precision)"
}

final case class ArrayType(elementType: ConcreteType, elementsNullable: Boolean) extends ConcreteType {
  def toClickHouseName: String = {
    val element = elementType.toClickHouseName
    // Nullable wraps the element, not the array: ArrayType(Int32Type, true) renders
    // Array(Nullable(Int32)), and with false it renders Array(Int32).
    s"Array(${if (elementsNullable) s"Nullable($element)" else element})"
  }
}

final case class StructType(fields: Seq[(String, ConcreteType)]) extends ConcreteType {
  /**
   * Fields render in order as the name, then the type, and the names are not quoted: Seq(a ->
   * Int64Type, b -> StringType) gives Tuple(a Int64, b String).
   */
  def toClickHouseName: String = fields.map { case (name, t) => s"$name ${t.toClickHouseName}" }.mkString("Tuple(", ", ", ")")

  /**
   * The backquoted pattern matches the name exactly. With duplicate names the first one wins, and
   * an unknown name gives None.
   */
  def getFieldType(name: String): Option[ConcreteType] = fields.collectFirst { case (`name`, t) => t }
}
