-- Stand-in for the store's server data: a small store (one company, warehouse, cash register and series) to start and try the app.
SET NAMES utf8mb4;

INSERT INTO generales (id, empresa, rfc, direccion, telefono, email, listaprecios) VALUES
  (1, 'ABARROTES LA ESPERANZA SA DE CV', 'AES010101AB1', 'AV. JUAREZ 120, CENTRO, OAXACA', '9515550101', 'ventas@esperanza.example', 0);

INSERT INTO generalesbodega (idempresa, idbodega, nombrebodega, usapreciolocal) VALUES (1, 1, 'MATRIZ', 0), (1, 2, 'SUCURSAL NORTE', 0);

INSERT INTO generalescaja (idempresa, idbodega, nocaja, loginchat, configventas2) VALUES
  (1, 1, 1, 'caja1', '[perm_eliminar_disminuir_productos_carrito=si|perm_motivo_cancelacion=si]'),
  (1, 2, 2, NULL, NULL);

INSERT INTO st (id, descripcion, pfs) VALUES (1, 'SERIE A', 0);

INSERT INTO empleados (id, nombre, codigo, nivacc, permisos, NoActivado) VALUES
  (1, 'ADMINISTRADOR', AES_ENCRYPT('1234', 'AES_KEY_PLACEHOLDER'), 1, '45,47,51', 0),
  (2, 'VENDEDOR RUTA', AES_ENCRYPT('5678', 'AES_KEY_PLACEHOLDER'), 5, '10, 45', 0);

INSERT INTO linea (id, nombre, descripcion, numimpresora) VALUES
  (1, 'BEBIDAS', 'Refrescos y aguas', 1), (2, 'BOTANAS', 'Frituras', 0), (3, 'LACTEOS', 'Quesos y cremas', 2);

INSERT INTO modelo (id, nombre, descripcion) VALUES
  (1, 'REFRESCOS', ''), (2, 'AGUAS', ''), (3, 'PAPAS', ''), (4, 'QUESOS', '');

INSERT INTO presentacion (id, nombre) VALUES (1, 'BOTELLA'), (2, 'BOLSA'), (3, 'KILO');

INSERT INTO unidad (clave, descripcion) VALUES ('H87', 'Pieza'), ('KGM', 'Kilogramo');

INSERT INTO c_productosyservicios (clave, descripcion) VALUES
  ('50202306', 'Refrescos'), ('50202301', 'Agua potable'), ('50192100', 'Botanas'), ('50131800', 'Queso');

INSERT INTO almacen (codigo, nombre, precio, precio2, precio3, preciocto, preciocostoreal, costopromedio, kgmpza, linea, modelo,
    presentacion, productofraccionario, tiva, ieps, codigo_proveedor, clavedeunidadsat, claveproductosat, proveedor) VALUES
  ('00100', 'COCA COLA 600 ML', 18.00, 5, 10, 12.50, 12.50, 12.40, 'Pza', 1, 1, 1, 0, 16, 8, '7501055300075', 'H87', '50202306', 'EMBOTELLADORA DEL SUR'),
  ('00101', 'AGUA NATURAL 1 L', 12.00, 5, 10, 7.00, 7.00, 7.00, 'Pza', 1, 2, 1, 0, 16, 0, '7501055310012', 'H87', '50202301', 'EMBOTELLADORA DEL SUR'),
  ('00102', 'PAPAS FRITAS SAL 45 G', 17.50, 0, 0, 11.00, 11.00, 10.80, 'Pza', 2, 3, 2, 0, 16, 8, '7501011115501', 'H87', '50192100', 'BOTANAS DEL VALLE'),
  ('00103', 'QUESO OAXACA', 150.00, 0, 5, 110.00, 110.00, 108.00, 'Kgm', 3, 4, 3, 1, 0, 0, '', 'KGM', '50131800', 'LACTEOS LA SIERRA');

INSERT INTO movbodega (codigo, cantidad, stockactual, ultimostock, fechaultimostock, idalmacen, idempresa, fecha, hora, movalta,
    idconcepto, tipocomprobante, idcajero, foliocompra, idcajacaptura, status) VALUES
  ('00100', 120, 120, 0, '2025-01-02 09:00:00', 1, 1, '2025-01-02', '09:00:00', 1, 1, 'compra', 1, 'C-1', 1, 1),
  ('00101', 80, 80, 0, '2025-01-02 09:00:00', 1, 1, '2025-01-02', '09:00:00', 1, 1, 'compra', 1, 'C-1', 1, 1),
  ('00102', 60, 60, 0, '2025-01-02 09:00:00', 1, 1, '2025-01-02', '09:00:00', 1, 1, 'compra', 1, 'C-1', 1, 1),
  ('00103', 25.5, 25.5, 0, '2025-01-02 09:00:00', 1, 1, '2025-01-02', '09:00:00', 1, 1, 'compra', 1, 'C-1', 1, 1);

INSERT INTO clientes (id, nombre, nombrefactura, direccion, colonia, codigopostal, telefono, email, rfc, tomarprecionum, betado, fechaalta, idempresa) VALUES
  (1, 'ABARROTES LUPITA', 'GUADALUPE PEREZ LOPEZ', 'CALLE PINO 14', 'REFORMA', '68050', '9515551001', 'lupita@correo.example', 'PELG800101AB1', 0, 0, '2025-01-02', 1),
  (2, 'TIENDA DON PEPE', 'JOSE MARTINEZ RUIZ', 'AV. HIDALGO 310', 'CENTRO', '68000', '9515551002', '', '', 2, 0, '2025-01-02', 1),
  (3, 'MISCELANEA EL SOL', '', 'CALLE SOL 3', 'JALATLACO', '68080', '9515551003', '', '', 0, 1, '2025-01-02', 1);

INSERT INTO cuentas_banco (idempresa, empresa, banco, cuenta, clabe, email) VALUES
  (1, 'ABARROTES LA ESPERANZA SA DE CV', 'BANCO DEL SUR', '0123456789', '012610001234567891', 'pagos@esperanza.example');

INSERT INTO generalesmesas (idempresa, idbodega, numeromesa, nombremesa, numerosillas) VALUES
  (1, 1, 1, 'MESA 1', 4), (1, 1, 2, 'MESA 2', 4), (1, 1, 3, 'TERRAZA', 6);

INSERT INTO ruta_qr_config (id, clave) VALUES (1, UNHEX('cbb43a6468738d87e8cca6f7e77f413119fe6e1e8b45c3200b9ce0b80c1afca3'));
