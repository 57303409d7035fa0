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

-- Movimientos del 2025-01-15 para los reportes: ventas (una a crédito y una cancelada), cobros, un abono, un gasto,
-- dos monederos de un cliente (el segundo recargado el 16), taras de una venta y de la cancelada, una factura CFDI con su XML y la bitácora.
INSERT INTO st (id, descripcion, pfs) VALUES (2, 'SERIE FISCAL', 1);
INSERT INTO ventas2 (foliounico, fecha, hora, codigo, cantidad, preciovendido, clavecliente, tipopago, ticketcancelado, serieticket, idempresa, numeroalmacen, nocaja, idtaraventa) VALUES
  ('T-9001', '2025-01-15', '09:10:00', '00100', 2, 18.00, 0, 1, 0, 1, 1, 1, 1, 1),
  ('T-9002', '2025-01-15', '09:20:00', '00102', 1, 17.50, 0, 1, 0, 2, 1, 1, 1, 0),
  ('T-9003', '2025-01-15', '09:30:00', '00101', 3, 12.00, 2, 2, 0, 1, 1, 1, 1, 0),
  ('T-9004', '2025-01-15', '09:40:00', '00100', 1, 18.00, 0, 1, 1, 1, 1, 1, 1, 2);
INSERT INTO tarasventas (idventafinal, tipomovimiento, pendiente, nombretara, cantidad) VALUES (1, 1, 1, 'REJA', 2), (2, 1, 1, 'HUACAL', 5);
INSERT INTO cajaentradas (foliounico, foliounicomonedero, fecha, hora, importe, concepto, nota, idorigen, idtipopago, entradasalida, idcliente, idlineaventa, idempresa, idbodega, idcaja, idserie) VALUES
  ('T-9001', '', '2025-01-15', '09:10:00', 36.00, 'VENTA', 'EFECTIVO', 1, 1, 0, 0, 0, 1, 1, 1, 1),
  ('T-9002', '', '2025-01-15', '09:20:00', 17.50, 'VENTA', 'TARJETA', 1, 4, 0, 0, 0, 1, 1, 1, 2),
  ('T-9003', '', '2025-01-15', '11:00:00', 20.00, 'ABONO', 'EFECTIVO', 4, 1, 0, 2, 1, 1, 1, 1, 1),
  ('G-9001', '', '2025-01-15', '12:00:00', -50.00, 'COMPRA DE HIELO', 'EFECTIVO', 0, 1, 1, 0, 0, 1, 1, 1, 1),
  ('M-9001', 'MON-9001', '2025-01-15', '12:30:00', 100.00, 'RECARGA', 'MONEDERO', 3, 1, 0, 1, 0, 1, 1, 1, 1),
  ('T-9005', 'MON-9001', '2025-01-15', '13:00:00', -30.00, 'PAGO CON MONEDERO', 'MONEDERO', 1, 7, 0, 1, 0, 1, 1, 1, 1),
  ('M-9002', 'MON-9002', '2025-01-16', '10:00:00', 50.00, 'RECARGA', 'MONEDERO', 3, 1, 0, 1, 0, 1, 1, 1, 1);
INSERT INTO documentos (tipocomprobante, versioncfd, serie, folio, total, rfc, rfcfactura, foliofiscalcfdi, fechatimbrado, fecha, fechaoriginal, horaoriginal, idcliente, idempresa, idbodega, idcajafactura, idserie, xmltexto) VALUES
  ('I', '4.0', 'F', '101', 116.00, 'PELG800101AB1', 'AES010101AB1', '5E2D6AFF-2DD7-43D1-83D3-14C1ACA396D9', '2025-01-15 10:00:05', '2025-01-15', '2025-01-15', '10:00:00', 1, 1, 1, 1, 1,
   '<?xml version="1.0" encoding="UTF-8"?><cfdi:Comprobante xmlns:cfdi="http://www.sat.gob.mx/cfd/4" xmlns:tfd="http://www.sat.gob.mx/TimbreFiscalDigital" Version="4.0" Serie="F" Folio="101" Fecha="2025-01-15T10:00:00" Sello="c2VsbG8gZGlnaXRhbCBkZSBwcnVlYmE+/Ab9z=" SubTotal="100.00" Total="116.00" Moneda="MXN" TipoDeComprobante="I"><cfdi:Emisor Rfc="AES010101AB1" Nombre="ABARROTES LA ESPERANZA SA DE CV" RegimenFiscal="601"/><cfdi:Receptor Rfc="PELG800101AB1" Nombre="GUADALUPE PEREZ LOPEZ" UsoCFDI="G03"/><cfdi:Conceptos><cfdi:Concepto ClaveUnidad="H87" NoIdentificacion="00100" Cantidad="5" Descripcion="COCA COLA 600 ML" ValorUnitario="20.00" Importe="100.00"/></cfdi:Conceptos><cfdi:Complemento><tfd:TimbreFiscalDigital Version="1.1" UUID="5E2D6AFF-2DD7-43D1-83D3-14C1ACA396D9" FechaTimbrado="2025-01-15T10:00:05"/></cfdi:Complemento></cfdi:Comprobante>');
INSERT INTO master (fecha, hora, operacion, monto, memo, quienautoriza, origen, idempresa, idbodega, idcaja) VALUES
  ('2025-01-15', '09:45:00', 'CANCELACION DE TICKET', 18.00, 'Folio T-9004', '1', 'VENTAS', 1, 1, 1),
  ('2025-01-15', '08:00:00', 'APERTURA DE CAJA', 0, 'Fondo inicial', '1', 'CAJA', 1, 1, 1);

-- Chat: a third cash register of MATRIZ whose computer's chat account is caja1 (kitchen requests from its sale).
INSERT INTO generalescaja (idempresa, idbodega, nocaja, loginchat) VALUES (1, 1, 3, 'caja1');
