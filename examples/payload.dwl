{
  customer: "Ada",
  orders: [
    { id: 1, price: 12.5, quantity: 2 },
    { id: 2, price: 3, quantity: 10 }
  ]
}
