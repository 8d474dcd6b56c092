%dw 2.0
input payload application/dw
output application/java
var taxRate = 0.25
fun total(order) = order.price * order.quantity
---
{
  customer: payload.customer,
  totals: payload.orders[?($.quantity > 1)] match {
    case orders is Array -> [total(orders[0]), total(orders[1])]
    else -> []
  },
  tax: total(payload.orders[0]) * taxRate,
  note: "Orders of $(payload.customer)"
}
