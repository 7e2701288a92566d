package io.valrivio.connectors.spark

import io.valrivio.connectors.types
import io.valrivio.connectors.types.ConcreteType
import org.apache.spark.sql.types._

object SparkTypes {
  /**
   * The Valrivio (ClickHouse) type a Spark type becomes, e.g. as the target of a pushed-down CAST. Spark timestamps
   * are microseconds, so DateTime64(6).
   */
  def sparkToCore(dataType: DataType): ConcreteType = dataType match {
    case BooleanType => types.BooleanType
    case ByteType => types.Int8Type
    case ShortType => types.Int16Type
    case IntegerType => types.Int32Type
    case LongType => types.Int64Type
    case FloatType => types.Float32Type
    case DoubleType => types.Float64Type
    case d: DecimalType => types.DecimalType(d.precision, d.scale)
    case StringType => types.StringType
    case DateType => types.DateType
    case TimestampType => types.TimestampType(6)
    case ArrayType(elementType, containsNull) => types.ArrayType(sparkToCore(elementType), containsNull)
    case other => throw new IllegalArgumentException(s"Unsupported Spark type: $other")
  }
}
