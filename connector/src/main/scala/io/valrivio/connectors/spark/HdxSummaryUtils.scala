/*
 * Translates table metadata into aggregation details and Spark types. Rows from a column describe
 * query become ColumnDescription values, and getHdxAggInfoFromDescribe links a summary column to
 * the state column named in its `Merge(` default expression. It builds the merge-state function
 * name and the decode-and-cast expressions. mapClickHouseTypeToSpark recursively turns a
 * ClickHouse type string into a TypeResult, which pairs a ClassTag with a Spark Encoder for the
 * same type member.
 */
package io.valrivio.connectors.spark

import io.valrivio.connectors.util.implicits.StringQuoteOps
import org.apache.spark.internal.Logging
import org.apache.spark.sql.{Encoder, SparkSession}

import java.sql.ResultSet
import scala.reflect.{ClassTag, api, classTag}
import scala.reflect.runtime.universe._

object HdxSummaryUtils extends Logging {
  /**
   * Reads the row the ResultSet cursor is on, so the caller must advance it first. Columns that
   * may be SQL NULL are wrapped in Option; name and type are taken as they are.
   */
  private[spark] def extractColumnDescription(rs: ResultSet) = {
    ColumnDescription(
      name = rs.getString("name"),
      `type` = rs.getString("type"),
      default_type = Option(rs.getString("default_type")),
      default_expression = Option(rs.getString("default_expression")),
      comment = Option(rs.getString("comment")),
      codec_expression = Option(rs.getString("codec_expression")),
      ttl_expression = Option(rs.getString("ttl_expression"))
    )
  }

  // this matches state combinators that can be interpreted as `-State` aggregate function combinators
  private[spark] def extractMergeState(defaultExpr: String): String = {
    // Group 1 is the function prefix and group 3 is the argument text after `Merge(` up to a
    // backtick or an unbalanced paren. For example, `quantileMerge(0.5)(`v`)` gives "quantile" and
    // "0.5".
    val pattern = "(\\w+)(Merge)\\(((?:[^`()]|\\([^`]*\\))*)\\`?".r

    pattern.findFirstMatchIn(defaultExpr) match {
      case Some(m) =>
        val content = m.group(3) // inner content between outermost parentheses

        // trim trailing whitespace left over from column name removal
        val trimmedContent = content.replaceAll("\\s+$", "")

        // Empty arguments add no parentheses: `uniqMerge(`c`)` becomes "uniqMergeState", while the
        // example above becomes "quantileMergeState(0.5)".
        val parentheses = if (trimmedContent.nonEmpty) s"($trimmedContent)" else ""

        m.group(1) + m.group(2).replace("Merge", "MergeState") + parentheses
      // The result is an empty string when no `Merge(` call is found.
      case None => ""
    }
  }

  def getHdxAggInfoFromDescribe(describeResult: DescribeQueryResult, columnName: String): Option[HdxAggInfo] = {
    describeResult.columns.find(_.name == columnName).orElse {
      logWarning(s"Column $columnName not found in describe result")
      None
    }.flatMap { columnDescription =>
      // Returns None when there is no default expression or it holds no `Merge(` call.
      columnDescription.default_expression.filter(_.contains("Merge(")).orElse {
        logWarning(s"No default expression found for column $columnName")
        None
      }.flatMap { defaultExpr =>
        // find the first backquoted column name in the default expression
        "(`[^`]+`)".r.findFirstMatchIn(defaultExpr).map(_.group(1)).orElse {
          logDebug(s"Unable to parse default expression for summary table column ${columnDescription.name}: ```$defaultExpr```. }")
          None
        }.map { physicalColumnQuoted =>
          val physicalColumn = physicalColumnQuoted.unquote('`') // remove backsticks
          val returnType = columnDescription.`type`
          val mergeState = extractMergeState(defaultExpr)

          (physicalColumnQuoted, physicalColumn, returnType, mergeState)
        }.flatMap { case (physicalColumnQuoted, physicalColumn, returnType, mergeState) =>
          // The aggregate state type is the declared type of the physical state column, and
          // returnType is the type of the summary alias column.
          describeResult.columns.find(_.name == physicalColumn).map(_.`type`).orElse {
            logWarning(s"Column $physicalColumn not found in describe result")
            None
          }.map { aggFunc =>
            // Each occurrence of the quoted state column is replaced, so `avgMerge(`s`)` becomes
            // `avgMerge(base64Decode(value)::<type of s>)`.
            val finalExpr = defaultExpr.replace(physicalColumnQuoted, s"base64Decode(value)::$aggFunc")
            (aggFunc, finalExpr)
          }.map { case (aggFunc, finalExpr) =>
            HdxAggInfo(
              summaryAliasColumn = columnName,
              summaryStateColumn = physicalColumn,
              mergeFunction = mergeState,
              finalExpr = finalExpr,
              partialExpr = s"base64Decode(value)::$returnType",
              aggregateStateType = aggFunc,
              returnType = returnType
            )
          }
        }
      }
    }
  }

  /**
   * Hides the element type as a type member, so a caller can use tag and encoder together without
   * knowing the type statically.
   */
  trait TypeResult {
    type T
    def tag: ClassTag[T]
    def encoder: Encoder[T]
  }

  object TypeResult {
    type Aux[X] = TypeResult { type T = X }

    def apply[X: ClassTag : Encoder]: TypeResult = new TypeResult {
      override type T = X
      override val tag: ClassTag[T] = classTag[T]
      override val encoder: Encoder[T] = implicitly[Encoder[T]]
    }
  }

  /**
   * Builds a TypeTag from only a runtime class, because the array encoder needs one. The
   * TypeCreator returns the type found through this runtime mirror, whatever mirror it is given.
   */
  private def typeTagOf[X](classTag: ClassTag[X]): TypeTag[X] = {
    val clazz = classTag.runtimeClass
    // fall back to this class's loader for classes loaded by the bootstrap loader
    val mirror = runtimeMirror(Option(clazz.getClassLoader).getOrElse(getClass.getClassLoader))
    val tpe = mirror.classSymbol(clazz).toType
    TypeTag(mirror, new api.TypeCreator {
      override def apply[U <: api.Universe with Singleton](m: api.Mirror[U]): U#Type = tpe.asInstanceOf[U#Type]
    })
  }

  /**
   * A single-quoted literal that allows backslash escapes, such as 'Europe/Berlin'.
   */
  private val QuotedString        = """'(?:[^'\\]|\\.)*'"""
  private val DateTimeWithTimeZone = raw"DateTime\(\s*$QuotedString\s*\)".r
  private val DateTime64WithPrecision =
    raw"DateTime64\(\s*\d+\s*(?:,\s*$QuotedString\s*)?\)".r

  def mapClickHouseTypeToSpark(spark: SparkSession, clickHouseType: String): TypeResult = {
    val encodersScope = new DataTypeHelper.ImplicitEncoders(spark)
    import encodersScope._

    clickHouseType match {
      // The fixed offsets assume the closing paren is the last character: "Array(Int32)" recurses
      // on "Int32".
      case s if s.startsWith("Array(") =>
        val inner = mapClickHouseTypeToSpark(spark, s.substring(6, s.length - 1))
        val innerTag = inner.tag
        val innerTypeTag = typeTagOf(innerTag)
        TypeResult[Array[inner.T]](
          ClassTag[Array[inner.T]](scala.runtime.ScalaRunTime.arrayClass(innerTag.runtimeClass)),
          newArrayEncoder[inner.T](
            innerTypeTag,
            innerTag
          )
        )

      // Nullability is dropped, so "Nullable(Int32)" maps like "Int32", and
      // "Array(Nullable(String))" gives Array[String].
      case s if s.startsWith("Nullable(") =>
        mapClickHouseTypeToSpark(spark, s.substring(9, s.length - 1))

      case "String" =>
        TypeResult[String]

      case "Float64" =>
        TypeResult[Double]

      case "Float32" =>
        TypeResult[Float]

      case "Int64" =>
        TypeResult[Long]

      case "Int32" =>
        TypeResult[Int]

      case "Int16" =>
        TypeResult[Short]

      case "Int8" =>
        TypeResult[Byte]

      case "UInt64" =>
        // BigInt is used because UInt64 values can exceed Long's range.
        TypeResult[BigInt]

      // UInt32 can exceed Int's range.
      case "UInt32" =>
        TypeResult[Long]

      case "UInt16" | "UInt8" =>
        TypeResult[Int]

      case "Bool" =>
        TypeResult[Boolean]

      case "Date" | "Date32" | "DateTime" =>
        TypeResult[java.sql.Timestamp]

      // A regex pattern with no groups must match the whole string, so "DateTime('UTC')",
      // "DateTime64(3)" and "DateTime64(3, 'UTC')" match here.
      case DateTimeWithTimeZone() | DateTime64WithPrecision() =>
        TypeResult[java.sql.Timestamp]

      case s if s.startsWith("FixedString") =>
        TypeResult[String]

      case _ =>
        // Also raised for unsupported inner types inside Array or Nullable, such as
        // "LowCardinality(String)".
        throw new IllegalArgumentException(s"Unsupported ClickHouse type: $clickHouseType")
    }
  }
}
