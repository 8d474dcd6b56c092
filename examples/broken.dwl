%dw 2.0
output application/java
---
{ customer: payload.customer,
  total: (1 + }
